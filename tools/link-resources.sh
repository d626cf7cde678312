#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and links the
# libraries' resources with the app's into target/resources.ap_ with Debian's aapt2, keeping the ids
# of the committed R classes; then writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/res" "$T/aapt" "$T/generated-sources/r"
mkdir -p "$T/aar/res" "$T/aapt" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

# classes.jar and libs/*.jar of each AAR: main ones into target/classes, test ones into target/test-classes
unpack_classes() {  # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp"
}
for aar in "$T"/aar/main/*.aar; do unpack_classes "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do unpack_classes "$aar" "$T/test-classes"; done

# Each library's res/ compiled on its own; core's android:lStar is unknown to the API 29 framework.
libs=()
for aar in "$T"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -q -o "$aar" 'res/*' -d "$T/aar/res/$name" 2>/dev/null || continue
  if [ -f "$T/aar/res/$name/res/values/values.xml" ]; then
    sed -i 's|<attr name="android:lStar"/>|<attr format="float" name="android_lStar"/>|' "$T/aar/res/$name/res/values/values.xml"
  fi
  aapt2 compile --dir "$T/aar/res/$name/res" -o "$T/aapt/$name.zip"
  libs+=("$T/aapt/$name.zip")
done
aapt2 compile --dir src/main/res -o "$T/aapt/app.zip"

# The committed R classes fix the ids: each of their fields becomes a stable id.
for r in src/main/java/com/solvifen/app/R.java src/main/java/androidx/recyclerview/R.java \
         src/main/java/androidx/lifecycle/runtime/R.java; do
  awk '/static final class/ { type = $5 }
       /public static int [A-Za-z0-9_]+ = [0-9]+;/ && type != "styleable" {
         name = $4; if (type == "style") gsub("_", ".", name)
         sub(";", "", $6); printf "com.solvifen.app:%s/%s = 0x%08x\n", type, name, $6 }' "$r"
done | sort -u > "$T/aapt/stable-ids.txt"

aapt2 link -o "$T/resources.ap_" -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml \
  --auto-add-overlay --stable-ids "$T/aapt/stable-ids.txt" -A src/main/assets \
  --java "$T/generated-sources/r" \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.activity:androidx.media3.ui:androidx.media3.exoplayer:com.bumptech.glide:androidx.savedstate:androidx.lifecycle.viewmodel:androidx.startup:androidx.customview.poolingcontainer \
  "${libs[@]}" -R "$T/aapt/app.zip"
# The committed com.solvifen.app.R stays; the generated copy goes.
rm -f "$T/generated-sources/r/com/solvifen/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.solvifen.app
PROPS
