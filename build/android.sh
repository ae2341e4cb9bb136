#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by Maven in generate-sources:
# puts the classes of each AAR (copied to target/aar) on the class paths, makes R with Debian's aapt
# from the app's and the AARs' resources, and writes the resource apk and test_config.properties
# that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/aar-unpacked

res_args=(-S src/main/res)
packages=()
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar-unpacked/$name
  case "$name" in
    androidx.test.*) classes=$T/test-classes ;;   # Robolectric's own AARs: test class path only
    *) classes=$T/classes ;;
  esac
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qqo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]   # 11: the jar holds no META-INF
    done
    touch "$dir/.done"
  fi
  [ "$classes" = $T/classes ] || continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
rm -rf $T/r.tmp; mkdir -p $T/r.tmp
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" \
  -J $T/r.tmp -F $T/resources.ap_
# Only replace R files that changed, so that Maven's compiler sees no change when there is none.
(cd $T/r.tmp && find . -name R.java) | while read -r f; do
  mkdir -p "$(dirname "$T/generated-sources/r/$f")"
  cmp -s "$T/r.tmp/$f" "$T/generated-sources/r/$f" || cp "$T/r.tmp/$f" "$T/generated-sources/r/$f"
done

root=$(pwd)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=com.tellatro.under30
EOF
