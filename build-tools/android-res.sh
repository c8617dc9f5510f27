#!/usr/bin/env bash
# Builds the Android side of the app for Maven: explodes the AARs (classes into target/classes,
# resources into target/aar-exploded), runs Debian's aapt once to make R and the resources apk,
# and writes the test_config.properties that Robolectric reads.
# Usage: android-res.sh BASEDIR APP_PACKAGE
set -euo pipefail
base=$1; pkg=$2
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$framework" ]; then
  echo "aapt or framework-res.apk is missing: apt-get install -y aapt android-framework-res" >&2; exit 1
fi
t=$base/target
rm -rf "$t/aar-exploded" "$t/merged-assets" "$t/generated-sources/aapt"
mkdir -p "$t/aar-exploded" "$t/merged-assets" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes/com/android/tools"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$t/merged-assets/"

explode() { # aar dir -> unzips the AAR and its jars into the classes dir
  mkdir -p "$2"; unzip -qo "$1" -d "$2"
  [ -f "$2/classes.jar" ] && unzip -qo "$2/classes.jar" -d "$3"
  for j in "$2"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$3"; done
  return 0
}

res_args=(-S "$base/src/main/res"); extra=(); n=0
IFS=: read -ra main_aars < <(cat "$t/aars-main.txt"; echo)
for aar in "${main_aars[@]}"; do
  [ -n "$aar" ] || continue
  n=$((n+1)); d=$t/aar-exploded/$(printf %03d $n)-$(basename "$aar" .aar)
  explode "$aar" "$d" "$t/classes"
  if [ -d "$d/res" ] && [ -n "$(find "$d/res" -type f | head -1)" ]; then
    find "$d/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="$1"/>#g; s#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="$1"#g'
    find "$d/res" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r perl -pi -e 's#"\@id/#"\@+id/#g'
    res_args+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$t/merged-assets/"
  lib=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$lib" ] && [ -f "$d/classes.jar" ] && { unzip -p "$d/classes.jar" || true; } | grep -aq "${lib//.//}/R\\$"; then extra+=("$lib"); fi
done

IFS=: read -ra test_aars < <(cat "$t/aars-test.txt"; echo)
for aar in "${test_aars[@]}"; do
  [ -n "$aar" ] || continue
  case ":$(cat "$t/aars-main.txt"):" in *":$aar:"*) continue;; esac
  explode "$aar" "$t/aar-exploded/test-$(basename "$aar" .aar)" "$t/test-classes"
done

extra_arg=(); [ ${#extra[@]} -gt 0 ] && extra_arg=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
aapt package -f -m --auto-add-overlay --no-crunch -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" \
  -A "$t/merged-assets" -I "$framework" -J "$t/generated-sources/aapt" "${extra_arg[@]}" -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=$pkg
PROPS
