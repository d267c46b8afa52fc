#!/usr/bin/env bash
# Unpacks the AARs that Maven resolved, puts their classes in target/aar-classes, and runs
# Debian's aapt over the app's and the AARs' resources: R.java for the app's package and each
# AAR's package, the resource apk, and the test_config.properties that Robolectric reads.
# Usage (from the pom): android-resources.sh <AAR paths, ':'-separated> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
aars="$1"; framework="$2"
target="$PWD/target"
rm -rf "$target/aars" "$target/aar-classes" "$target/generated-sources/r"
mkdir -p "$target/aars" "$target/aar-classes" "$target/generated-sources/r" "$target/robolectric-config/com/android/tools"

res_args=(); packages=()
IFS=':' read -ra paths <<< "$aars"
for aar in "${paths[@]}"; do
  name=$(basename "$aar" .aar)
  dir="$target/aars/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  if [ -f "$dir/classes.jar" ]; then
    (cd "$target/aar-classes" && jar xf "$dir/classes.jar")
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 does not take <id name="x"/> in values.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=':'; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I "$framework" --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talritro.ageapp
EOF
