#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the build in generate-sources:
# unpacks the AARs' classes where the compiler and Surefire see them, writes each AAR's R class
# from its R.txt, compiles the app's resources with aapt, points Robolectric at them, and builds
# the native core stand-in. Arguments: target folder, java.home, framework-res.apk.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
target=$1 jdk=$2 framework=$3
gen="$target/generated-sources/r"
mkdir -p "$target/classes" "$gen" "$target/native" "$target/test-classes/com/android/tools"

index=0
for aar in "$target"/aars/*.aar; do
  index=$((index + 1))
  dir="$target/aar/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  [ -s "$dir/R.txt" ] || continue
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  mkdir -p "$gen/${pkg//.//}"
  # Ids are unique across libraries and above 0x02000000, as View.setTag wants; styleable
  # indexes keep their values.
  sort -s -k2,2 "$dir/R.txt" | awk -v pkg="$pkg" -v base=$((0x7e000000 + index * 0x10000)) '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    $2 != type { if (type) print "  }"; type = $2; print "  public static final class " type " {" }
    $1 == "int[]" { print "    public static int[] " $3 " = " substr($0, index($0, "{")) ";"; next }
    type == "styleable" { print "    public static int " $3 " = " $4 ";"; next }
    { printf "    public static int %s = 0x%x;\n", $3, base + NR }
    END { if (type) print "  }"; print "}" }' > "$gen/${pkg//.//}/R.java"
done

aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -I "$framework" \
  -J "$gen" -F "$target/app-res.apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-res.apk
android_custom_package=com.vellador.newword
PROPS

gcc -shared -fPIC -I"$jdk/include" -I"$jdk/include/linux" "$base/stubs/native/ancient_echoes_lib.c" \
  -o "$target/native/libancient_echoes_lib.so"
