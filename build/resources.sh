#!/usr/bin/env bash
# Build step that Maven runs in generate-sources (pom.xml, antrun): unpacks the AAR libraries that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes, and makes R
# (app and library packages) and the resources apk that Robolectric loads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
target=$top/target
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar-x" "$target/lstar" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/lstar/res/values"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=$target/aar-x/$(basename "$aar" .aar)
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  # Library code reads its own R at run time: make one for every library that has resources.
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"

# aapt 1 does not read three constructs of these libraries: rewrite them in the unpacked copies.
find "$target/aar-x" -path '*/res/values*/*.xml' -exec sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#(<attr name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
  -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
find "$target/aar-x" -path '*/res/layout*/*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +

# android:lStar (API 31) is unknown to the API 29 framework-res: a tiny package declares it.
cat > "$target/lstar/AndroidManifest.xml" <<'EOF'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android" />
EOF
cat > "$target/lstar/res/values/public.xml" <<'EOF'
<resources>
    <attr name="lStar" format="float" />
    <public type="attr" name="lStar" id="0x01010647" />
</resources>
EOF
aapt package -f -x -M "$target/lstar/AndroidManifest.xml" -S "$target/lstar/res" -I "$framework" \
  -F "$target/lstar.apk"

# aapt warns of lStar at every use (its id lies past API 29's table): show its output only on failure.
extra=$(IFS=:; echo "${packages[*]}")
if ! aapt package -f -m -J "$target/generated-sources/r" --auto-add-overlay \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${res_args[@]}" \
  -I "$framework" -I "$target/lstar.apk" --extra-packages "$extra" -F "$target/resources.ap_" \
  > "$target/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$target/aapt.log" >&2
  exit 1
fi
