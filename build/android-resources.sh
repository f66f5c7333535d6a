#!/usr/bin/env bash
# Build step run by Maven in generate-sources: Maven puts no AAR on a class path, so this
# unpacks each AAR's classes.jar (main AARs into target/classes, test-only ones into
# target/test-classes), then compiles src/main/res with every AAR's res/ through Debian's aapt
# into R.java and a resources .ap_, and tells Robolectric where they are.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aar-unpacked
rm -rf "$work"; mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
res_args=(); packages=
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$target/aar/main/$name.aar" ]; then
    out=$target/classes
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && [ "$pkg" != org.vv.voa ] && packages=${packages:+$packages:}$pkg
  else
    out=$target/test-classes
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' 2>/dev/null || true
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$target/generated-sources/r" --extra-packages "$packages" \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.vv.voa
PROPS
