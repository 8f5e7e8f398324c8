#!/bin/bash
# Links app + AAR resources and the app's assets with aapt (v1) into one resource table, writes R
# classes for every package, compiles them and the AARs' classes.jar into target/classes, and
# points Robolectric at the table via com/android/tools/test_config.properties.
set -euo pipefail
T=$1; B=$(dirname "$T")
FW=${ANDROID_FW:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/gen" && mkdir -p "$T/gen" "$T/aar" "$T/classes" "$T/test-classes/com/android/tools"
S=(-S "$B/src/main/res"); PKGS=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"; rm -rf "$d"; unzip -q "$a" -d "$d"
  # aapt v1 knows <item type="id">, not the <id> tag newer AARs use
  [ -d "$d/res" ] && S+=(-S "$d/res") && find "$d/res" -path '*/values*/*.xml' \
    -exec sed -i -E 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' {} +
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # src/main/java holds this package's R already
  [ -n "$p" ] && [ "$p" != androidx.lifecycle.viewmodel.savedstate ] && PKGS+=("$p")
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$B/src/main/AndroidManifest.xml" "${S[@]}" \
  -A "$B/src/main/assets" -I "$FW" --extra-packages "$EXTRA" -J "$T/gen" -F "$T/resources.ap_"
set +x
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
P
