#!/usr/bin/env bash
# The Android part of the build, run by Maven in generate-sources (pom.xml):
# unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their classes
# on the class path, compiles all resources with Debian's aapt (v1) into target/resources.ap_,
# writes the library packages' R classes, checks the committed R.java against aapt's ids, and
# writes the test_config.properties through which Robolectric finds the app.
set -euo pipefail
framework_res=$1
target=target
gen=$target/generated-sources/aapt
rm -rf "$target/aar/x" "$gen" && mkdir -p "$target/aar/x" "$gen" "$target/classes" "$target/test-classes"

res_args=(-S src/main/res)
packages=()
unpack() { # unpack <aar folder> <classes folder>
  for aar in "$target/aar/$1"/*.aar; do
    [ -e "$aar" ] || continue
    local dir=$target/aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -x META-INF/MANIFEST.MF -d "$2"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt v1 rejects <id name="x"/> in values files.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
      res_args+=(-S "$dir/res")
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

# android:dataExtractionRules (API 31) is unknown to framework-res.apk (API 29).
mkdir -p "$target/aapt"
sed 's/ *android:dataExtractionRules="[^"]*"//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/aapt/AndroidManifest.xml" -I "$framework_res" "${res_args[@]}" \
  -J "$gen" --custom-package "${packages[0]}" --extra-packages "$extra" \
  --output-text-symbols "$target/aapt" -F "$target/resources.ap_"

# Every id of the committed R.java must be the one aapt assigned.
awk '/static final class/ { type = $5 } /public static int/ { sub(";", "", $6); print "int " type " " $4 " " $6 }' \
  src/main/java/ru/valtezo/avito/relay/R.java | while read -r line; do
  grep -qxF "$line" "$target/aapt/R.txt" || { echo "R.java drifted from aapt: $line" >&2; exit 1; }
done

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=ru.valtezo.avito.relay
EOF
