#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after maven-dependency-plugin
# copied the AARs to target/aar/main (compile+runtime) and target/aar/test (test only).
#  - unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#    (test-only AARs into target/test-classes), so javac and surefire see them;
#  - compiles src/main/res plus every AAR's res/ with Debian's aapt (v10, API 29 framework)
#    into target/app-res.apk (resources.arsc + binary manifest + assets) and writes R.java
#    for the app and for every library package into target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")"
FW=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FW" ]; then
  echo "aapt.sh: needs Debian packages: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
T=$PWD/target
# unzip is much faster than one JVM per archive; jar (always there with the JDK) is the fallback
unz() { if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi; }
rm -rf "$T/aar/x" "$T/generated-sources/r"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/classes" "$T/test-classes"
res=() pkgs=()
for scope in main test; do
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for aar in "$T/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar/x/$(basename "$aar" .aar)
    mkdir -p "$d" && unz "$aar" "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unz "$j" "$out"
    done
    [ "$scope" = main ] || continue
    # every library that has an R.txt gets its own R class (same ids as the app's R)
    if [ -s "$d/R.txt" ]; then
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
    if [ -d "$d/res" ]; then
      # aapt v10 does not know the <id name="x"/> shorthand written by newer AGP
      { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
      res+=(-S "$d/res")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" \
  -A src/main/assets \
  -I "$FW" \
  -J "$T/generated-sources/r" \
  --extra-packages "$extra" \
  -F "$T/app-res.apk"
echo "aapt.sh: $(ls "$T/aar/x" | wc -l) AARs, R for com.evtevio.docxread.docxreader:$extra -> target/app-res.apk"
