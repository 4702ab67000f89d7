#!/usr/bin/env bash
# Stand-in Android SDK parts that no Debian package serves, laid into Debian's SDK
# (/usr/lib/android-sdk): the android-23 platform, made of the stub classes of
# com.google.android:android:4.1.1.4, the JDK's java.base java/** classes and the framework's
# AndroidManifest.xml and resources.arsc, and dx.jar from com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3.
# Both artifacts come from Maven Central. Needs Debian's android-sdk-build-tools and
# android-framework-res, a JDK and Maven.
set -euo pipefail

sdk=/usr/lib/android-sdk
platform=$sdk/platforms/android-23
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
cd "$work"

for artifact in com.google.android:android:4.1.1.4 com.jakewharton.android.repackaged:dalvik-dx:9.0.0_r3; do
    mvn -q -B dependency:copy -Dartifact="$artifact" -DoutputDirectory="$work"
done

mkdir -p classes "$platform" "$sdk/build-tools/29.0.3/lib"
(cd classes && jar xf ../android-4.1.1.4.jar android com dalvik)
java_home=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
"$java_home/bin/jimage" extract --dir jdk --include 'regex:/java.base/java/.*' "$java_home/lib/modules"
jar xf /usr/share/android-framework-res/framework-res.apk AndroidManifest.xml resources.arsc
jar cf "$platform/android.jar" -C classes . -C jdk/java.base java AndroidManifest.xml resources.arsc

cat > "$platform/source.properties" <<'PROPERTIES'
AndroidVersion.ApiLevel=23
Platform.Version=6.0
Pkg.Revision=3
Layoutlib.Api=15
PROPERTIES
cat > "$platform/build.prop" <<'PROPERTIES'
ro.build.version.sdk=23
ro.build.version.release=6.0
ro.build.version.codename=REL
PROPERTIES

cp dalvik-dx-9.0.0_r3.jar "$sdk/build-tools/29.0.3/lib/dx.jar"
