#!/usr/bin/env bash
# Links the app manifest with the res/ of every unpacked AAR in one aapt run, so the app and each
# library get an R class with one set of ids, and writes what Robolectric's binary resource mode
# reads: the resource APK and com/android/tools/test_config.properties on the test class path.
# Usage: aapt.sh MANIFEST AARS_DIR TARGET
set -euo pipefail
manifest="$1"; aars="$2"; t="$3"
res="$t/aar-res"; gen="$t/generated-sources/r"
rm -rf "$res" "$gen" && mkdir -p "$res" "$gen" "$t/test-classes/com/android/tools"
args=(); pkgs=()
for d in "$aars"/*/; do
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [[ " ${pkgs[*]} " == *" $p "* ]] || pkgs+=("$p")
  [ -d "$d/res" ] || continue
  cp -r "$d/res" "$res/$n"
  # aapt 10 reads neither <id name=".."/> nor android:lStar (newer than its framework-res).
  find "$res/$n" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  args+=(-S "$res/$n")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$manifest" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${args[@]}" --extra-packages "$extra" -J "$gen" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$t/resources.ap_
android_custom_package=com.elsano.sidprinter
PROPS
