#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, puts their classes.jar (and libs/*.jar)
# on the class path (target/classes for main, target/test-classes for test-only AARs),
# and runs Debian's aapt over src/main/res + every AAR's res/ into R.java + a resource apk.
# usage: android-res.sh <project.basedir> <project.build.directory> [jar tool]
set -euo pipefail
B=$1; T=$2; JAR=${3:-jar}
FW=${ANDROID_FRAMEWORK_RES:-$(dpkg -L android-framework-res | grep "framework-res.apk$")}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
S=(); P=()
for kind in main test; do
  dest=$T/classes; [ $kind = test ] && dest=$T/test-classes
  for a in "$T/aar-files/$kind"/*.aar; do
    [ -e "$a" ] || continue
    d=$T/aar/$kind/$(basename "$a" .aar); mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$a")
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$dest" && "$JAR" xf "$j" && rm -rf META-INF/MANIFEST.MF)
    done
    if [ $kind = main ] && [ -s "$d/R.txt" ]; then     # library has resources
      if [ -d "$d/res" ]; then
        # aapt (v1) does not know aapt2's <id name="x"/> shorthand
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' {} +
        S+=(-S "$d/res")
      fi
      P+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${P[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${S[@]}" -A "$B/src/main/assets" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
echo "aapt: R for com.solteto.vinograd + $extra; apk $T/resources.ap_"
