#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks every AAR of target/aars (jetifying the pre-AndroidX ones), puts their
# classes into target/classes (the test-only AARs' into target/test-classes), and makes R.java and target/resources.ap_ with Debian's aapt from src/main/res and
# the AARs' resources. Writes Robolectric's test_config.properties.
set -euo pipefail
T=target
AARS=$T/aars
OUT=$T/aar
CLASSES=$T/classes
R_DIR=$T/generated-sources/r
mkdir -p "$OUT" "$CLASSES" "$R_DIR" "$T/test-classes/com/android/tools"

# AARs that only the tests use: their classes go to the tests' classpath alone
for aar in "$T"/test-aars/*.aar; do
  name=$(basename "$aar")
  if [ ! -f "$AARS/$name" ] && [ ! -f "$OUT/$name.test" ]; then
    mkdir -p "$OUT"
    unzip -q -o -p "$aar" classes.jar > "$OUT/$name.classes.jar"
    unzip -q -o "$OUT/$name.classes.jar" -d "$T/test-classes" -x 'META-INF/*'
    touch "$OUT/$name.test"
  fi
done

# pre-AndroidX libraries, rewritten to AndroidX by the served jetifier
jetify="core-0.9.6.0 library-1.4.2 zxing-android-embedded-3.5.0 android-priority-jobqueue-"

res_args=()
packages=()
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$OUT/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    src=$aar
    for j in $jetify; do
      case "$name" in "$j"*)
        java -cp "$JETIFIER_CLASSPATH" tools/Jetify.java "$aar" "$dir.jetified.aar" >/dev/null
        src=$dir.jetified.aar;;
      esac
    done
    unzip -q -o "$src" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    if [ -d "$dir/res" ]; then
      # aapt1 reads neither AAPT2's attr format inside declare-styleable for android: attrs nor the <id/> shorthand
      find "$dir/res" -path '*values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    packages+=("$pkg")
  fi
done

extra=$(printf '%s\n' ${R_PACKAGES//:/ } "${packages[@]}" | sort -u | paste -sd: -)
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$R_DIR"/*
aapt package -f -m --auto-add-overlay --no-crunch --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -J "$R_DIR" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.talrolia.guests
EOF
