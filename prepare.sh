#!/usr/bin/env bash
# Run by Maven (generate-sources): jetifies the support-library AARs, unpacks every AAR's classes
# into target/classes, generates the app's and every library's R with aapt in one id space, and
# writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/jet" "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

# 1. Jetifier: rewrite com.android.support references to androidx in the AARs built on it.
inputs=()
for f in "$T"/aars/*.aar; do
  case "$(basename "$f")" in androidx.*|com.google.android.material.*) ;; *) inputs+=("$f");; esac
done
if [ ! -f "$T/jet/.done" ]; then
  java -cp "$T/jetifier/*" build/Jetify.java "$T/jet" "${inputs[@]}"
  touch "$T/jet/.done"
fi

# 2. Unpack each AAR; its jars go into target/classes.
res=() pkgs=()
for f in "$T"/aars/*.aar; do
  n=$(basename "$f" .aar)
  [ -f "$T/jet/$n.aar" ] && f="$T/jet/$n.aar"
  d="$T/aar/$n"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # aapt v1 rejects a format on android: attributes (constraintlayout).
    [ -d "$d/res/values" ] && sed -i -E 's/<attr format="[^"]*" name="android:/<attr name="android:/g' "$d"/res/values/*.xml
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# 3. R for the app and every library, in one id space.
extra=$(IFS=:; echo "${pkgs[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

# 4. Robolectric's view of the app.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=et.tigrinya.tigrigna.bible
android_merged_assets=$PWD/src/main/assets
P
