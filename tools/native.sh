#!/usr/bin/env bash
# Builds the stand-ins for the app's native libraries (stubs/native: libsbml.so, liberrs.so) with
# gcc for the machine it runs on (x86-64 or aarch64), against the jni.h of the JDK in use.
# Output: ${T:-target}/native. Run from the project root (or pass the root as $1).
set -euo pipefail
cd "${1:-$(dirname "$0")/..}"
out="${T:-target}/native"
if command -v javac >/dev/null; then
    jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
else
    jdk="${JAVA_HOME:?native.sh: no javac on PATH and no JAVA_HOME}"
fi
inc="$jdk/include"
[ -f "$inc/jni.h" ] || { echo "native.sh: no jni.h under $inc" >&2; exit 1; }
mkdir -p "$out"
for lib in sbml errs; do
    gcc -shared -fPIC -O2 -Wall -I"$inc" -I"$inc/linux" -o "$out/lib$lib.so" "stubs/native/$lib.c"
done
echo "native.sh: built $out/libsbml.so $out/liberrs.so ($(uname -m))"
