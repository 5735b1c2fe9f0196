#!/usr/bin/env bash
# Part of the build (run by Maven in generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their jars in target/aar/jars, rewrites the parts of their resources that Debian's aapt (v1)
# rejects, then packages them with src/main/res into target/resources.ap_ and generates R.
set -euo pipefail
target=target
aar=$target/aar
unpacked=$aar/unpacked
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$aar/jars" "$target/generated-sources/r"
mkdir -p "$unpacked" "$aar/jars" "$target/generated-sources/r"
res_args=() packages=()
for f in "$aar"/*.aar; do
    name=$(basename "$f" .aar)
    dir=$unpacked/$name
    unzip -q -o "$f" -d "$dir"
    [ -f "$dir/classes.jar" ] && cp "$dir/classes.jar" "$aar/jars/$name.jar"
    for lib in "$dir"/libs/*.jar; do
        [ -f "$lib" ] && cp "$lib" "$aar/jars/$name-$(basename "$lib")"
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
done
# Folders for API 30 and up name framework resources that API 29's framework-res lacks.
rm -rf $unpacked/*/res/*-v3[0-9]*
# <macro> (material): each @macro/ reference takes the macro's value, and the macros go.
perl -0ne 'print "$1\t$2\n" while /<macro name="([^"]+)">([^<]*)<\/macro>/g' \
    $unpacked/*/res/values*/*.xml > "$aar/macros.tsv"
# aapt v1 also wants <item type="id"> for <id>, no format on an android: attribute, a % dimen as a
# fraction item, no forward @id/ reference in a layout, and no API 31 android:lStar.
find $unpacked -path '*/res/*' -name '*.xml' -print0 | xargs -0 perl -pi -e '
    BEGIN { open my $m, "<", "'"$aar/macros.tsv"'"; while (<$m>) { chomp; my ($k, $v) = split /\t/; $macro{$k} = $v } }
    s/\@macro\/([\w.]+)/$macro{$1}/g;
    s/<macro name="[^"]+">[^<]*<\/macro>//g;
    s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
    s/<attr format="[^"]+" name="(android:\w+)"\/>/<attr name="$1"\/>/g;
    s/<dimen name="([^"]+)">([\d.]+%)<\/dimen>/<item name="$1" type="dimen" format="fraction">$2<\/item>/g;
    s/<attr name="android:lStar"\/>//g;
    s/"\@id\//"\@+id\//g if $ARGV =~ m{/layout};
'
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
# core reads R.styleable.ColorStateListItem_android_lStar, an API 31 attribute: it reads the app's lStar.
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 perl -pi -e \
    's/^(\s*public static final int ColorStateListItem)_lStar( = \d+;)$/$&\n$1_android_lStar$2/'
# Robolectric's binary resource mode reads this from the test class path.
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=tf.charles.droid.alarme
EOF
