#!/usr/bin/env bash
# Run by Maven in generate-sources: puts the classes of the aar dependencies into the class
# folders (target/aar for the app, target/test-aar for the tests) and makes R and the resource
# apk with Debian's aapt, then tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")"
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
resources=()
packages=()
for folder in aar test-aar; do
  classes=$target/classes
  [ "$folder" = test-aar ] && classes=$target/test-classes
  for aar in "$target/$folder"/*.aar; do
    [ -e "$aar" ] || continue
    unpacked=$target/unpacked/$(basename "$aar" .aar)
    rm -rf "$unpacked" && mkdir -p "$unpacked"
    unzip -qo "$aar" -d "$unpacked"
    [ -f "$unpacked/classes.jar" ] && unzip -qo "$unpacked/classes.jar" -d "$classes"
    if [ -d "$unpacked/res" ] && [ -n "$(ls -A "$unpacked/res")" ]; then
      resources+=(-S "$unpacked/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPERTIES
