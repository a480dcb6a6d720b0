#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to $TARGET/aar/{main,test}/
#  1. puts each AAR's classes.jar (+ libs/*.jar) on the class path: main -> target/classes, test -> target/test-classes
#  2. aapt: app res + every AAR res -> R.java (app package + one per AAR package) and target/resources.ap_
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources)
set -euo pipefail
BASE=$1; TARGET=$2; RPKG=$3
AAR=$TARGET/aar
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "ERROR: needs Debian's aapt + framework res: apt-get install -y aapt android-framework-res" >&2; exit 1
fi

unpack_classes() { # $1 = dir with the .aar files copied by maven-dependency-plugin, $2 = class output dir
  mkdir -p "$2"
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    x="${a%.aar}"; rm -rf "$x"; mkdir -p "$x"; unzip -qo "$a" -d "$x"
  done
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d="${a%.aar}/"
    for j in "$d"classes.jar "$d"libs/*.jar; do
      if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
  done
  rm -f "$2/META-INF/MANIFEST.MF"
  return 0
}
unpack_classes "$AAR/main" "$TARGET/classes"
unpack_classes "$AAR/test" "$TARGET/test-classes"

# aapt (v1) rejects a format on a re-declared framework attr inside <declare-styleable>
# (constraintlayout 2.0.x: <attr format="float" name="android:alpha"/> -> 'Attribute "android:alpha" has already been defined');
# aapt2 tolerates it. Strip the redundant format attribute from the unpacked AAR values files.
for v in "$AAR"/main/*/res/values*/*.xml; do
  [ -f "$v" ] || continue
  sed -i -E 's/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="\1"/g; s/<attr name="(android:[^"]*)" format="[^"]*"/<attr name="\1"/g' "$v"
  # aapt (v1) knows no bare <id name="..."/> (savedstate 1.1, lifecycle 2.3): write it as <item type="id" .../>
  sed -i -E 's/<id name="([^"]*)"[[:space:]]*\/>/<item type="id" name="\1"\/>/g' "$v"
done

RES_ARGS=(-S "$BASE/src/main/res")      # app first: leftmost -S wins on conflicts
PKGS=()
for a in "$AAR"/main/*.aar; do
  d="${a%.aar}/"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES_ARGS+=(-S "${d}res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != "$RPKG" ] && PKGS+=("$pkg")
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN=$TARGET/generated-sources/r
rm -rf "$GEN"; mkdir -p "$GEN"
ASSETS=$BASE/src/main/assets
ASSET_ARGS=(); [ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  --custom-package "$RPKG" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$TARGET/resources.ap_"
{ set +x; } 2>/dev/null

CFG=$TARGET/test-classes/com/android/tools
mkdir -p "$CFG"
cat > "$CFG/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$TARGET/resources.ap_
android_merged_assets=$ASSETS
android_custom_package=$RPKG
PROPS
echo "android-res.sh: $(find "$GEN" -name R.java | wc -l) R.java files, resources.ap_ $(stat -c %s "$TARGET/resources.ap_") bytes"
