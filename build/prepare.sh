#!/usr/bin/env bash
# Runs in Maven's generate-sources phase: puts the AARs' classes on the class path, makes the R classes and the
# resources apk with aapt, points Robolectric at them, and lays out the sources that the build list names.
# Arguments: the build directory; "true" to take every file of src/main/java instead of the build list.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
all=${2:-false}
aars=$out/aars
for f in "$out"/aar-files/*.aar; do
  d=$aars/$(basename "$f" .aar)
  [ -d "$d" ] && [ "$d" -nt "$f" ] || { rm -rf "$d"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
    # aapt v1 reads no <id> tag: the same id as an <item type="id">
    find "$d" -path '*/res/values*/*.xml' -exec sed -i 's#<id name=#<item type="id" name=#' {} +; }
done
# Nothing compiled before stays: a class of a file no longer in the list would hide that it is missing.
rm -rf "$out/classes" "$out/kotlin-classes"
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/robolectric/com/android/tools"

# AAR classes: unzipped into the output folder, which both compilers and the tests read.
res_args=() packages=(app.resources resources app res core)
for d in "$aars"/*/; do
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out/classes"
  done
  [ -d "$d"res ] && res_args+=(-S "$d"res)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && packages+=("$pkg")
done

# R classes for the app's package, for every package the code imports an R from, and for every AAR.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  $( [ -d "$top/src/main/assets" ] && echo -A "$top/src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$out/robolectric/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_assets=$top/src/main/assets
android_custom_package=flipboard.app
PROPS

# The sources: every file of src/main/java, or those that build/build-list names (a file or folder a line).
rm -rf "$out/src" && mkdir -p "$out/src"
if [ "$all" = true ]; then
  cp -rs "$top/src/main/java/." "$out/src/"
else
  grep -v "^\s*\(#\|$\)" "${BUILD_LIST:-$top/build/build-list}" | while read -r p; do
    mkdir -p "$out/src/$(dirname "$p")"
    cp -rs "$top/src/main/java/$p" "$out/src/$(dirname "$p")/"
  done
fi
