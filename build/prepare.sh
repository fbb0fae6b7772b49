#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into the class path, res/ for aapt),
# then runs Debian's aapt: R.java for the app, com.seldevan.common and each AAR's package, and the
# packaged resources and assets that Robolectric loads through test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
out="${OUT:-$t}"   # where R.java and the packaged resources go (a checker may point it elsewhere)
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar-x" "$t/aar-classes" "$t/test-aar-classes" "$out/generated-sources/r" \
         "$out/generated-test-resources/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=com.seldevan.common
for aar in "$t"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x="$t/aar-x/$name"
  if [ ! -f "$x/.done" ]; then
    rm -rf "$x"; mkdir -p "$x"
    unzip -q -o "$aar" -d "$x"
    case "$name" in
      *monitor-*|*espresso-*) dest="$t/test-aar-classes" ;;
      *) dest="$t/aar-classes" ;;
    esac
    [ -f "$x/classes.jar" ] && unzip -q -o "$x/classes.jar" -d "$dest"
    touch "$x/.done"
  fi
  case "$name" in *monitor-*|*espresso-*) continue ;; esac
  if [ -d "$x/res" ] && [ -n "$(ls -A "$x/res")" ]; then res+=(-S "$x/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
  -I "$fw" -J "$out/generated-sources/r" --extra-packages "$pkgs" -F "$out/resources.ap_"
[ "$out" = "$t" ] || exit 0
mkdir -p "$t/classes" "$t/test-classes"
cp -r "$t/aar-classes/." "$t/classes/"
cp -r "$t/test-aar-classes/." "$t/test-classes/"
cat > "$t/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.vellerix.mer
PROPS
