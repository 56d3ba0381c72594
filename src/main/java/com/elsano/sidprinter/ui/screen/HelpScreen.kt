/*
 * Help screen: the print link forms, printing a shared or opened PDF, and the local HTTP server
 * endpoints.
 */
package com.elsano.sidprinter.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/**
 * A card with the literal link or endpoint in monospace above its plain explanation.
 */
@Composable
private fun HelpItem(code: String, text: String) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(code, fontFamily = FontFamily.Monospace)
            Text(text)
        }
    }
}

@Composable
fun HelpScreen(onBack: () -> Unit) {
    ScreenScaffold(title = "Ayuda") {
        SectionTitle("Enlaces de impresión")
        // These texts describe link handling done elsewhere, such as the 10-copy limit and the
        // default copies; a change to that handling has to be matched here by hand.
        HelpItem(
            "sidprinter://print?type=raw&encoding=base64&data=...&copies=N",
            "Imprime datos ESC/POS codificados en Base64 (type=escpos también es válido). " +
                "El parámetro copies es opcional; sin él se usan las copias configuradas. Se imprimen como máximo 10 copias."
        )
        // The text about allowed domains and HTTPS matches the rules in
        // SecurityValidator.validateUrl.
        HelpItem(
            "sidprinter://print?type=pdf&url=...&pages=1-3",
            "Descarga e imprime un PDF. El dominio debe estar entre los dominios permitidos y, si se " +
                "exige HTTPS, la dirección debe ser segura. pages es opcional; sin él se imprimen todas las páginas."
        )
        HelpItem(
            "sidprinter://print?type=job&id=...&token=...",
            "Consulta el trabajo en la URL base de la API configurada, usando el token como autorización, " +
                "e imprime el contenido que devuelve."
        )
        // The second scheme is mentioned only in text; it has no HelpItem of its own.
        Text("También se acepta el esquema lotiprinter:// con los mismos parámetros.")

        SectionTitle("Archivos PDF")
        Text(
            "Desde otra aplicación, use Compartir o Abrir con y elija esta aplicación para imprimir un " +
                "documento PDF del dispositivo."
        )

        SectionTitle("Servidor HTTP local")
        // The 8080 default stated here is plain text and is not read from the settings.
        Text(
            "Con el servidor local activado en Configuración, la aplicación atiende solo en este dispositivo " +
                "(127.0.0.1) en el puerto configurado (8080 por defecto). Desde el navegador solo pueden usarlo " +
                "las páginas de los dominios autorizados:"
        )
        HelpItem("GET /status", "Devuelve el estado del servidor.")
        // The body is shown as a JSON sketch with placeholders and is not sent anywhere from this
        // screen.
        HelpItem(
            "POST /print  {\"data\": \"<base64>\", \"copies\": n}",
            "Envía datos ESC/POS en Base64 a la cola de impresión con el número de copias indicado."
        )
        BackButton(onBack)
    }
}
