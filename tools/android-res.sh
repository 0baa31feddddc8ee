#!/usr/bin/env bash
# Puts the AARs that Maven copied (target/aar/main, target/aar/test) to use, since Maven puts no
# AAR on a class path: each one's classes.jar is unpacked onto the compile class path
# (target/classes) or, for the test-only ones, onto the test class path (target/aar-test-classes);
# then Debian's aapt makes R for the app and every AAR package and the resource package that
# Robolectric reads, named in com/android/tools/test_config.properties.
set -euo pipefail
target="$1"
base="$2"
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-res: $framework missing: apt-get install aapt android-framework-res" >&2; exit 1; }

unpack() { # $1: folder of AARs, $2: where their classes go
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/x/$name"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -qo "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
      unzip -qo "$dir/classes.jar" -d "$2"
    fi
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/aar-test-classes"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  dir="$target/aar/x/$(basename "$aar" .aar)"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

gen="$target/generated-sources/r"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -J "$gen" -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" -I "$framework" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/resources.ap_"

config="$target/robolectric-config/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.vs98.tsclient
PROPS
