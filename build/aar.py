#!/usr/bin/env python3
"""Unpacks the androidx AARs that Maven copied, for the build.
argv: main-aars test-aars unpacked classes test-classes extra-packages
Each main AAR's res, R.txt and manifest go to unpacked/<name>/ and the classes of its classes.jar to
classes (the class path); an AAR that only the tests use gives its classes to test-classes. The
packages of the main AARs with resources go, ':'-joined, to extra-packages (aapt's --extra-packages,
so that each library gets the R class its code reads)."""
import io, os, re, sys, zipfile

main_aars, test_aars, unpacked, classes, test_classes, out = sys.argv[1:7]
ID = re.compile(rb'<id name="([^"]+)"\s*/>')  # Debian's aapt reads ids only as <item type="id">
# Debian's framework-res (API 29) lacks android:lStar (API 31); its one styleable entry goes, and only
# androidx.core's XML colour-state-list inflater, which Compose doesn't run, reads it.
LSTAR = re.compile(rb'<attr name="android:lStar"\s*/>')

def unpack(path, dest, res_dir):
    with zipfile.ZipFile(path) as aar:
        for entry in aar.namelist():
            if res_dir and not entry.endswith('/') and (entry.startswith('res/') or entry in ('R.txt', 'AndroidManifest.xml')):
                data = aar.read(entry)
                if entry.endswith('.xml'):
                    data = LSTAR.sub(b'', ID.sub(rb'<item name="\1" type="id"/>', data))
                target = os.path.join(res_dir, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                open(target, 'wb').write(data)
        if 'classes.jar' in aar.namelist():
            with zipfile.ZipFile(io.BytesIO(aar.read('classes.jar'))) as jar:
                jar.extractall(dest, [e for e in jar.namelist() if not e.startswith('META-INF/') or e.endswith('.kotlin_module')])

packages = []
main = sorted(n for n in os.listdir(main_aars) if n.endswith('.aar'))
for name in main:
    d = os.path.join(unpacked, name[:-4])
    unpack(os.path.join(main_aars, name), classes, d)
    rtxt, manifest = os.path.join(d, 'R.txt'), os.path.join(d, 'AndroidManifest.xml')
    if os.path.isfile(manifest) and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
        m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
        if m and m.group(1) not in packages:
            packages.append(m.group(1))
for name in sorted(os.listdir(test_aars)):
    if name.endswith('.aar') and name not in main:
        unpack(os.path.join(test_aars, name), test_classes, None)
open(out, 'w').write(':'.join(packages))
