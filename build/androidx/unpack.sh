#!/usr/bin/env bash
# Unpacks the artifacts that maven-dependency-plugin copied into TARGET/artifacts: every jar, and
# each AAR's classes.jar and libs/*.jar, go into TARGET/classes; each AAR's res/ and
# AndroidManifest.xml stay under TARGET/aars/NAME for aapt (see build/app/aapt.sh).
set -euo pipefail
t="$1"
mkdir -p "$t/classes" "$t/aars"
for f in "$t"/artifacts/*; do
  case "$f" in
    *.jar) unzip -qo "$f" -d "$t/classes" ;;
    *.aar)
      d="$t/aars/$(basename "$f" .aar)"
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$t/classes"; fi
      done ;;
  esac
done
rm -rf "$t/classes/module-info.class" "$t/classes/META-INF/versions/"*/module-info.class "$t"/classes/META-INF/*.{SF,RSA,DSA}
