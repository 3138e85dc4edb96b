#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
# 1. unpacks every AAR that maven-dependency-plugin copied to $BUILD_DIR/aar/{main,test}
# 2. puts their classes.jar (and libs/*.jar) contents into target/classes (main AARs)
#    or target/test-classes (test-only AARs), so kotlinc, javac and surefire see them
# 3. runs Debian's aapt (package mode) over the app manifest + app res + every AAR's res,
#    writing R.java for the app package and every AAR package, and the resource apk that
#    Robolectric loads (named in com/android/tools/test_config.properties).
set -euo pipefail
: "${BUILD_DIR:?}" "${MANIFEST:?}" "${APP_RES:?}" "${FRAMEWORK_RES:?}" "${R_DIR:?}" "${RES_APK:?}"
AAPT="${AAPT:-aapt}"
# Framework attributes newer than the -I framework-res.apk (Debian's is API 29) that AARs
# list in a <declare-styleable>: aapt refuses them. Each is swapped for a local attribute
# named android_<attr>, so the R.styleable field the library code reads
# (e.g. ColorStateListItem_android_lStar) still exists; only that styleable's reading of
# the real framework attribute is lost (androidx.core's ColorStateListInflaterCompat lStar).
NEWER_FRAMEWORK_ATTRS="${NEWER_FRAMEWORK_ATTRS:-lStar:float}"   # name:format ...
CLASSES="$BUILD_DIR/classes"
TEST_CLASSES="$BUILD_DIR/test-classes"
WORK="$BUILD_DIR/aar-unpacked"

unzip_to() { # archive dest
  mkdir -p "$2"
  if command -v unzip >/dev/null; then
    unzip -qo "$1" -d "$2"
  else   # JDK fallback, slower (one JVM per archive)
    (cd "$2" && "${JAVA_HOME:+$JAVA_HOME/bin/}jar" xf "$1")
  fi
}

rm -rf "$WORK"
res_args=()
packages=()
for scope in main test; do
  out="$CLASSES"; [ "$scope" = test ] && out="$TEST_CLASSES"
  for aar in "$BUILD_DIR/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name="$(basename "$aar" .aar)"
    dir="$WORK/$scope/$name"
    unzip_to "$aar" "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip_to "$jar" "$out"
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # aapt2 shorthand <id name="x"/> -> the aapt(1) form <item type="id" name="x"/>
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      for af in $NEWER_FRAMEWORK_ATTRS; do
        a="${af%%:*}" f="${af#*:}"
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E "s#<attr name=\"android:$a\"[[:space:]]*/>#<attr name=\"android_$a\" format=\"$f\"/>#g" {} +
      done
      res_args+=(-S "$dir/res")
    fi
    pkg="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)"
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done

app_res=(); [ -d "$APP_RES" ] && app_res=(-S "$APP_RES")   # the app has no resources of its own yet
extra="$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)"
mkdir -p "$R_DIR" "$(dirname "$RES_APK")"
echo "aapt: ${#res_args[@]} args for AAR res folders; extra packages: $extra"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  "${app_res[@]}" "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$R_DIR" -F "$RES_APK"
