#!/usr/bin/env bash
# Build step (run by Maven in generate-sources, after copy-dependencies): puts each androidx AAR's
# classes on the class path (test-only AARs on the test class path), then packages the app's
# resources with those of the AARs through aapt into target/consola.ap_ (read by Robolectric) and
# compiles the libraries' R classes. The app's own R.java is the given one in src/main/java.
set -euo pipefail
t=$1
top=$(cd "$(dirname "$0")/.." && pwd)
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/r-gen"
mkdir -p "$t/aar" "$t/r-gen" "$t/classes" "$t/test-classes"
res=(); pkgs=()
for a in "$t"/aars/all/*.aar; do
  n=$(basename "$a" .aar); d="$t/aar/$n"
  dest="$t/test-classes"; [ -f "$t/aars/main/$n.aar" ] && dest="$t/classes"
  unzip -q -o "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -x 'META-INF/MANIFEST.MF' -d "$dest"
  done
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 takes neither <id name=".."/> nor the API 31 attribute android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' -e '/android:lStar/d' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" \
  "${res[@]}" -I "$fw" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$t/consola.ap_" -J "$t/r-gen"
find "$t/r-gen" -name R.java ! -path '*/com/lanromex/consola/*' > "$t/r-gen/sources"
javac -nowarn -d "$t/classes" @"$t/r-gen/sources"
