#!/usr/bin/env bash
# Builds the library and runs its tests on a clean machine: installs aapt and the Android
# framework resources, puts the classes of the AARs the code needs into the local Maven
# repository, then runs `mvn -B test` with the arguments given.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi

repo="$HOME/.m2/repository"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# install_classes GROUP ARTIFACT VERSION AAR: installs the AAR's classes.jar as GROUP:ARTIFACT:VERSION (jar)
install_classes() {
  local jar="$repo/${1//.//}/$2/$3/$2-$3.jar"
  [ -f "$jar" ] && return 0
  mkdir -p "$work/$2" && (cd "$work/$2" && jar xf "$4" classes.jar)
  mvn -B -q install:install-file -Dfile="$work/$2/classes.jar" -DgroupId="$1" -DartifactId="$2" \
    -Dversion="$3" -Dpackaging=jar -DgeneratePom=true
}

# An AAR served by Maven Central.
install_central_aar() {
  local aar="$repo/${1//.//}/$2/$3/$2-$3.aar"
  [ -f "$repo/${1//.//}/$2/$3/$2-$3.jar" ] && return 0
  [ -f "$aar" ] || mvn -B -q dependency:get -Dartifact="$1:$2:$3:aar" -Dtransitive=false
  install_classes "$1" "$2" "$3" "$aar"
}

install_central_aar com.android.support support-compat 28.0.0
install_central_aar com.android.support versionedparcelable 28.0.0
install_central_aar androidx.test monitor 1.8.0

# React Native's AAR ships inside its npm package.
if [ ! -f "$repo/com/facebook/react/react-native/0.59.10/react-native-0.59.10.jar" ]; then
  (cd "$work" && npm pack -q react-native@0.59.10 >/dev/null &&
    tar xzf react-native-0.59.10.tgz package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar)
  install_classes com.facebook.react react-native 0.59.10 \
    "$work/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar"
fi

mvn -B test "$@"
