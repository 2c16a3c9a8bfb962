#!/usr/bin/env python3
"""Recomputes the 'does not compile yet' entries of build/leftout/*.txt.

Keeps the fixed entries (duplicates, .2 files, $N bodies), drops the others, then compiles the
rest with javac over and over, leaving out each file that still fails, with its first error,
until the build set compiles. Run from the checkout: python3 build/leftout.py
"""
import collections
import os
import re
import subprocess
import tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FOLDERS = ['002_com', '003_com', '004_com', '005_sonyericsson', '006_sonyericsson', '007_kvem']
STUBS = os.path.join(ROOT, 'stubs', 'desktop')
MARK = '# does not compile yet'


def listfile(folder):
    return os.path.join(ROOT, 'build', 'leftout', folder + '.txt')


def strip_derived(folder):
    lines = open(listfile(folder)).read().split('\n')
    out, i = [], 0
    while i < len(lines):
        if lines[i].startswith(MARK):
            i += 2
            continue
        out.append(lines[i])
        i += 1
    open(listfile(folder), 'w').write('\n'.join(out).rstrip('\n') + '\n')


def leftout(folder):
    return {l.strip() for l in open(listfile(folder)) if l.strip() and not l.startswith('#')}


def java_files(base):
    for dp, _, names in os.walk(base):
        for n in names:
            if n.endswith('.java'):
                yield os.path.join(dp, n)


def build_set():
    files = {}
    for f in FOLDERS:
        base = os.path.join(ROOT, f, 'src', 'main', 'java')
        out = leftout(f)
        for p in java_files(base):
            rel = os.path.relpath(p, base)
            if rel not in out:
                files[p] = (f, rel)
    for p in java_files(STUBS):
        files[p] = ('stubs', p)
    return files


def classpath():
    out = os.path.join(tempfile.mkdtemp(), 'cp.txt')
    subprocess.run(['mvn', '-q', '-o', 'dependency:build-classpath', '-Dmdep.outputFile=' + out],
                   cwd=os.path.join(ROOT, 'desktop'), check=True)
    return open(out).read().strip()


def main():
    for f in FOLDERS:
        strip_derived(f)
    names = {os.path.basename(p)[:-5] for f in FOLDERS
             for p in java_files(os.path.join(ROOT, f, 'src', 'main', 'java'))}
    cp = classpath()
    outdir = tempfile.mkdtemp()
    while True:
        files = build_set()
        args = os.path.join(outdir, 'sources.txt')
        open(args, 'w').write('\n'.join(files))
        r = subprocess.run(['javac', '-nowarn', '-Xmaxerrs', '100000', '-proc:none', '-encoding', 'UTF-8',
                            '-d', os.path.join(outdir, 'classes'), '-cp', cp, '-sourcepath', outdir,
                            '@' + args], capture_output=True, text=True)
        lines = r.stderr.split('\n')
        errors = collections.OrderedDict()
        for i, line in enumerate(lines):
            m = re.match(r'^(/\S+\.java):\d+: error: (.*)', line)
            if not m or m.group(1) not in files:
                continue
            msg = m.group(2)
            for follow in lines[i + 1:i + 5]:
                s = re.match(r'\s*symbol:\s*(\w+) (\S+)', follow)
                if 'cannot find symbol' in msg and s:
                    name = s.group(2)
                    msg = ('needs %s, which is left out' % name if name in names
                           else 'needs %s %s, missing' % (s.group(1), name))
                    break
            p = re.match(r'package (\S+) does not exist', m.group(2))
            if p:
                msg = 'needs package %s, missing' % p.group(1)
            errors.setdefault(m.group(1), msg)
        print('%d files, %d failing' % (len(files), len(errors)))
        if r.returncode == 0 or not errors:
            if r.returncode != 0:
                print(r.stderr[-4000:])
            return
        stubs = [p for p in errors if files[p][0] == 'stubs']
        if stubs:
            print(r.stderr[-4000:])
            raise SystemExit('stubs do not compile: ' + ', '.join(stubs))
        for p, msg in errors.items():
            folder, rel = files[p]
            with open(listfile(folder), 'a') as o:
                o.write('%s: %s\n%s\n' % (MARK, msg, rel))


if __name__ == '__main__':
    main()
