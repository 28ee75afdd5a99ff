#!/bin/sh
# Stand-in for the rt.jar of a Java 7 runtime, the library from which RECODER resolves java.lang.Object, String,
# List and the rest. RECODER's class-file reader reads the Java 6/7 format only, so this jar is made from the
# Java SE 7 API that the JDK on PATH keeps in its lib/ct.sym: the top folders whose name holds a 7 hold, together,
# one version of each class of release 7 in module folders, as .sig files that are class files.
# Usage: sh stubs/rt-jar.sh <jar to write>; nothing is done when the jar exists.
set -e
out=$1
[ -f "$out" ] && exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
mkdir "$work/sym" "$work/classes"
(cd "$work/sym" && unzip -q "$jdk/lib/ct.sym")
for module in "$work"/sym/*7*/*/; do
    cp -R "$module". "$work/classes"
done
# RECODER refuses a class file with both a visible and an invisible annotation list: an unknown name of the
# same length makes it skip the invisible one
find "$work/classes" -name '*.sig' -exec perl -0777 -i -pe 's/RuntimeInvisible/RuntimeInvisiblX/g' {} +
find "$work/classes" -name '*.sig' -exec perl -e 'for (@ARGV) { ($class = $_) =~ s/\.sig$/.class/; rename $_, $class }' {} +
mkdir -p "$(dirname "$out")"
jar cf "$out" -C "$work/classes" .
