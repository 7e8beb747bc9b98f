#!/usr/bin/env bash
# Was sonst der Android-Build tut, für Maven: AAR-Klassen auf den Klassenpfad, R-Klassen der
# Bibliotheken per aapt, BuildConfig.SERVER aus der Maven-Eigenschaft, Robolectrics Konfiguration.
# Aufruf durch pom.xml (generate-sources): tools/android.sh SERVER
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen" "$T/gen-bc"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes/com/android/tools" "$T/gen" "$T/gen-bc/de/zenlavia/avenue/tv"
res=() pakete=()
for aar in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  ziel=$T/classes; [[ $d == */monitor-* ]] && ziel=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$ziel"
  if [ -d "$d/res" ]; then
    # aapt 1 kennt <id name=".."/> und android:lStar (ab Android 12) nicht.
    for v in "$d"/res/values*/values*.xml; do
      [ -f "$v" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' -e '/<attr name="android:lStar"\/>/d' "$v"
    done
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pakete+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/gen" -F "$T/avenue.ap_" \
  --extra-packages "$(IFS=:; echo "${pakete[*]}")"
# Das R der App ist eingecheckt (src/main/java/de/zenlavia/avenue/tv/R.java).
rm "$T/gen/de/zenlavia/avenue/tv/R.java"
sed "s|SERVER = \"\"|SERVER = \"${1:-}\"|" src/main/java/de/zenlavia/avenue/tv/BuildConfig.java \
  > "$T/gen-bc/de/zenlavia/avenue/tv/BuildConfig.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" "$T/gen-bc" -name '*.java')
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/avenue.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=de.zenlavia.avenue.tv
PROPS
