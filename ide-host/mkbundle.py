#!/usr/bin/env python3
"""Builds the IDE bundle: 003_wizepanel/META-INF/MANIFEST.MF, plugin.xml and the login icon, the root build's classes
(target/classes) and its non-Eclipse libraries (target/lib) embedded on Bundle-ClassPath.
usage: mkbundle.py REPO OUTJAR"""
import os, sys, zipfile

repo, out = sys.argv[1], sys.argv[2]
libs = sorted(f for f in os.listdir(os.path.join(repo, 'target/lib')) if f.endswith('.jar'))
mf = open(os.path.join(repo, '003_wizepanel/META-INF/MANIFEST.MF')).read().rstrip('\n').split('\n')
line, lines = 'Bundle-ClassPath: .,' + ','.join('lib/' + j for j in libs), []
while len(line) > 70:  # manifest lines are at most 72 bytes: continue with a leading space
    lines.append(line[:70]); line = ' ' + line[70:]
mf += lines + [line]
with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as z:
    z.writestr('META-INF/MANIFEST.MF', '\r\n'.join(mf) + '\r\n')
    z.write(os.path.join(repo, '003_wizepanel/plugin.xml'), 'plugin.xml')
    z.write(os.path.join(repo, '003_wizepanel/icons/app/app_48x48.png'), 'icons/app/app_48x48.png')
    classes = os.path.join(repo, 'target/classes')
    for d, _, files in os.walk(classes):
        for f in files:
            p = os.path.join(d, f)
            z.write(p, os.path.relpath(p, classes))
    for j in libs:
        z.write(os.path.join(repo, 'target/lib', j), 'lib/' + j)
print('wrote', out, len(libs), 'libraries')
