#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun in generate-sources):
#  1. unzips the AARs that maven-dependency-plugin copied to target/aars, their classes into
#     target/classes (test-only AARs into target/test-classes);
#  2. rewrites the forms of library resources that Debian's aapt (v1) rejects;
#  3. runs aapt over src/main/res and every library's res/ -> R for com.alneza.smartliving3,
#     target/R.txt and target/resources.ap_;
#  4. writes an R class for each library package from that library's R.txt with aapt's ids;
#  5. writes Robolectric's test_config.properties.
# Usage: scripts/android-prepare.sh <target dir>
set -euo pipefail

BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$(mkdir -p "$1" && cd "$1" && pwd)
APP_PACKAGE=com.alneza.smartliving3
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "aapt or $FRAMEWORK is missing: apt-get update && apt-get install -y aapt android-framework-res unzip" >&2
  exit 1
fi

UNPACKED=$T/aar-unpacked
stamp=$( (cd "$T/aars/main" && ls; echo --; cd "$T/aars/all" && ls) | md5sum | cut -d' ' -f1)
if [ ! -f "$UNPACKED/.stamp" ] || [ "$(cat "$UNPACKED/.stamp")" != "$stamp" ]; then
  # The set of AARs changed: clear what the old set left behind.
  rm -rf "$UNPACKED" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
  mkdir -p "$UNPACKED" "$T/classes" "$T/test-classes"
  for aar in "$T"/aars/all/*.aar; do
    name=$(basename "$aar" .aar)
    dest=$UNPACKED/$name
    mkdir -p "$dest"
    unzip -q -o "$aar" -d "$dest"
    if [ -f "$T/aars/main/$name.aar" ]; then classes=$T/classes; else classes=$T/test-classes; fi
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$dest/res" ] || continue
    # aapt v1: drop folders of API 31 and later (they use resources framework-res.apk lacks).
    find "$dest/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[1-9]|[4-9][0-9])' -exec rm -rf {} +
    find "$dest/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{(<attr\b[^>]*>)}{my $t = $1; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t}ge;
      s{<dimen name="([^"]+)">(-?[0-9.]+%)</dimen>}{<item name="$1" type="dimen" format="fraction">$2</item>}g;
      s{<attr name="android:lStar"\s*/>}{}g;
      s{<item name="android:lStar">[^<]*</item>}{}g;
      s{\s+android:lStar="[^"]*"}{}g;'
    find "$dest/res" -path '*/color*' -name '*.xml' -print0 | xargs -0 -r perl -0pi -e 's{\s+android:lStar="[^"]*"}{}g; s{\s+app:lStar="[^"]*"}{}g'
  done
  echo "$stamp" > "$UNPACKED/.stamp"
fi

# Library resource folders, in the order of the main AARs.
RES_ARGS=()
LIBS=()
for aar in "$T"/aars/main/*.aar; do
  name=$(basename "$aar" .aar)
  LIBS+=("$name")
  [ -d "$UNPACKED/$name/res" ] && RES_ARGS+=(-S "$UNPACKED/$name/res")
done

# Every @+id of the app and the libraries, declared up front (some layouts use an id before its @+id).
GEN_RES=$T/generated-res
mkdir -p "$GEN_RES/values"
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' "$BASE/src/main/res" "$UNPACKED"/*/res 2>/dev/null | sed 's#@+id/##' | sort -u |
    sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$GEN_RES/values/ids.xml"

R_DIR=$T/generated-sources/r
rm -rf "$R_DIR"
mkdir -p "$R_DIR"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${RES_ARGS[@]}" -S "$GEN_RES" \
  -J "$R_DIR" --custom-package "$APP_PACKAGE" \
  --output-text-symbols "$T" -F "$T/resources.ap_"

# An R class for each library package, from the library's R.txt and the ids aapt gave (target/R.txt).
declare -A PKG_NAMES
for name in "${LIBS[@]}"; do
  rtxt=$UNPACKED/$name/R.txt
  [ -s "$rtxt" ] || continue
  pkg=$(grep -oE 'package="[^"]+"' "$UNPACKED/$name/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] || continue
  PKG_NAMES[$pkg]+=" $rtxt"
done
for pkg in "${!PKG_NAMES[@]}"; do
  out=$R_DIR/${pkg//.//}/R.java
  mkdir -p "$(dirname "$out")"
  # shellcheck disable=SC2086
  cat ${PKG_NAMES[$pkg]} | awk '{print $2, $3}' | sort -u | awk -v pkg="$pkg" -v app="$T/R.txt" '
    BEGIN {
      while ((getline line < app) > 0) {
        split(line, f, " ")
        key = f[2] " " f[3]
        v = line; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
        val[key] = v; arr[key] = (f[1] == "int[]")
      }
    }
    {
      type = $1; n = $2; key = type " " n
      if (!(key in val) && n ~ /_android_lStar$/) { alt = n; sub(/_android_lStar$/, "_lStar", alt); key2 = type " " alt; if (key2 in val) { val[key] = val[key2]; arr[key] = arr[key2] } }
      if (key in val) { v = val[key]; isarr = arr[key] }
      else if (type == "styleable" && !(n ~ /_/)) { v = "{ }"; isarr = 1 }
      else { v = "0"; isarr = 0 }
      if (isarr) { gsub(/[{}]/, "", v); v = "{" v "}" }
      body[type] = body[type] "    public static " (isarr ? "int[] " : "int ") n " = " v ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n", pkg
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' > "$out"
done

# Robolectric's binary resource mode.
mkdir -p "$T/test-classes/com/android/tools" "$T/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: R for $APP_PACKAGE and ${#PKG_NAMES[@]} library packages"
