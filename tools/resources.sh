#!/usr/bin/env bash
# Turns the unpacked AARs and src/main/res into what javac and Robolectric need:
# the AARs' classes into target/classes, R for the app's packages and each AAR that reads its own R,
# the packaged resources (target/resources.ap_), and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${T:-target}
AAR=${AAR:-$T/aar}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=() packages=(net.jalsavo.papyrus net.jalsavo.bookapp)
for aar in $AAR/*.aar; do
  dir=$T/aar/$(basename "${aar%.aar}")
  rm -rf "$dir"; unzip -qo "$aar" -d "$dir"
  # Robolectric's own AAR (androidx.test:monitor) belongs to the tests alone.
  classes=$T/classes; case $(basename "$dir") in monitor-*|espresso-*) classes=$T/test-classes; continue_res=1;; *) continue_res=0;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $classes; done
  [ $continue_res = 1 ] && continue
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
# A debug build, as the tests and the start run it: the app starts its console only when debuggable.
aapt package -f -m --debug-mode --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=kr.co.fennenia.yulhyulgangho
PROPS
