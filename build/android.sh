#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the classes of the AAR libraries on the class path,
# compiles the resources with Debian's aapt into R.java and target/resources.ap_, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
base=${1:?basedir}
t=${2:-$base/target}
fw=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$fw" ] || { echo "android.sh: needs aapt and android-framework-res (apt-get install -y aapt android-framework-res)" >&2; exit 1; }

unpack() { # $1 aar dir, $2 class output, $3 list file of res dirs and packages
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    n=$(basename "$a" .aar); d=$t/aar/unpacked/$n
    if [ ! -d "$d" ]; then mkdir -p "$d"; unzip -q -o "$a" -d "$d"; fi
    [ -f "$d/classes.jar" ] && unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    echo "$d/res $p" >> "$3"
  done
}
rm -f "$t/aar/main.lst" "$t/aar/test.lst"
unpack "$t/aar/main" "$t/classes" "$t/aar/main.lst"
for a in "$t"/aar/test/*.aar; do [ -e "$t/aar/main/$(basename "$a")" ] && rm -f "$a"; done
unpack "$t/aar/test" "$t/test-classes" "$t/aar/test.lst"

res=(-S "$base/src/main/res"); pk=com.ralvevex.ChartProCommon
while read -r r p; do
  [ -d "$r" ] && res+=(-S "$r")
  pk="$pk:$p"
done < "$t/aar/main.lst"
gen=$t/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I "$fw" -J "$gen" -F "$t/resources.ap_" --extra-packages "$pk"

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.ralvevex.ChartPro
P
