#!/usr/bin/env python3
"""Completes the Device Explorer's Equinox installation (called by build/explorer.sh).

Usage: explorer_bundles.py OUT CLASSES BUNDLE_DIR
OUT/plugins holds the platform jars that build/explorer/pom.xml copied from Maven Central. This
gives the plain jars among them (batik, xml-apis-ext, ...) a bundle manifest, makes the imports
of commons-jxpath that no jar here serves optional, builds the project's bundle
(OUT/plugins/com.sonyericsson.sdkme_1.0.0.jar: CLASSES + BUNDLE_DIR's plugin.xml and manifest) and
writes OUT/configuration/config.ini.
"""
import os
import re
import sys
import zipfile

APPLICATION = 'com.sonyericsson.sdkme.application'
# started at launch (symbolic name -> start level); every other bundle is only installed
STARTS = {'org.eclipse.equinox.common': 2, 'org.apache.felix.scr': 2, 'org.eclipse.equinox.event': 2,
          'org.eclipse.core.runtime': 4}
# jars whose imports are made optional (their optional dependencies, e.g. servlet, are not here)
OPTIONAL_IMPORTS = ('commons-jxpath',)
SIGNATURE = re.compile(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$')


def read_manifest(text):
    headers, last = {}, None
    for line in text.replace('\r', '').split('\n'):
        if line.startswith(' ') and last:
            headers[last] += line[1:]
        elif ':' in line:
            last, value = line.split(':', 1)
            headers[last] = value.strip()
    return headers


def write_manifest(headers):
    out = []
    for key, value in headers.items():
        line = '%s: %s' % (key, value)
        out.append(line[:70])
        for i in range(70, len(line), 69):
            out.append(' ' + line[i:i + 69])
    return '\n'.join(out) + '\n\n'


def split_clauses(value):
    clauses, depth, start = [], False, 0
    for i, c in enumerate(value):
        if c == '"':
            depth = not depth
        elif c == ',' and not depth:
            clauses.append(value[start:i])
            start = i + 1
    clauses.append(value[start:])
    return [c.strip() for c in clauses if c.strip()]


def osgi_version(text):
    parts = [str(int(p)) for p in re.findall(r'\d+', text)[:3]]
    return '.'.join(parts + ['0'] * (3 - len(parts)))


def rewrite(path, headers):
    """Writes the jar again with a new manifest, without signature files."""
    tmp = path + '.tmp'
    with zipfile.ZipFile(path) as src, zipfile.ZipFile(tmp, 'w', zipfile.ZIP_DEFLATED) as dst:
        dst.writestr('META-INF/MANIFEST.MF', write_manifest(headers))
        for item in src.infolist():
            if item.filename != 'META-INF/MANIFEST.MF' and not SIGNATURE.match(item.filename):
                dst.writestr(item, src.read(item.filename))
    os.replace(tmp, path)


def complete(path):
    """Returns the jar's symbolic name, after giving it a bundle manifest where it lacks one."""
    name = os.path.basename(path)[:-4]
    artifact, version = re.match(r'(.+?)-(\d[\w.-]*)$', name).groups()
    with zipfile.ZipFile(path) as z:
        manifest = z.read('META-INF/MANIFEST.MF').decode('utf-8') if 'META-INF/MANIFEST.MF' in z.namelist() else ''
        packages = sorted({os.path.dirname(n).replace('/', '.') for n in z.namelist()
                           if n.endswith('.class') and '/' in n and not n.startswith('META-INF/')})
    headers = read_manifest(manifest)
    if 'Bundle-SymbolicName' in headers:
        if artifact in OPTIONAL_IMPORTS and 'Import-Package' in headers:
            headers['Import-Package'] = ','.join(c if 'resolution:=' in c else c + ';resolution:=optional'
                                                 for c in split_clauses(headers['Import-Package']))
            rewrite(path, headers)
        return headers['Bundle-SymbolicName'].split(';')[0].strip()
    if not packages:
        return None
    symbolic = {'xml-apis-ext': 'org.w3c.css.sac'}.get(artifact)
    if symbolic is None:
        symbolic = 'org.apache.' + artifact.replace('-', '.') if artifact.startswith('batik-') \
            else headers.get('Automatic-Module-Name', artifact.replace('-', '.'))
    headers = {'Manifest-Version': '1.0', 'Bundle-ManifestVersion': '2', 'Bundle-SymbolicName': symbolic,
               'Bundle-Version': osgi_version(version),
               'Export-Package': ','.join('%s;version="%s"' % (p, osgi_version(version)) for p in packages),
               'DynamicImport-Package': '*'}
    rewrite(path, headers)
    return symbolic


def project_bundle(plugins, classes, bundle_dir):
    path = os.path.join(plugins, 'com.sonyericsson.sdkme_1.0.0.jar')
    with zipfile.ZipFile(path, 'w', zipfile.ZIP_DEFLATED) as z:
        z.write(os.path.join(bundle_dir, 'META-INF', 'MANIFEST.MF'), 'META-INF/MANIFEST.MF')
        for base in (bundle_dir, classes):
            for dp, _, names in os.walk(base):
                for n in names:
                    full = os.path.join(dp, n)
                    rel = os.path.relpath(full, base).replace(os.sep, '/')
                    if rel != 'META-INF/MANIFEST.MF':
                        z.write(full, rel)
    return path


def main():
    out, classes, bundle_dir = sys.argv[1:4]
    plugins = os.path.join(out, 'plugins')
    project_bundle(plugins, classes, bundle_dir)
    entries = []
    for n in sorted(os.listdir(plugins)):
        if not n.endswith('.jar'):
            continue
        full = os.path.abspath(os.path.join(plugins, n))
        symbolic = complete(full) if not n.startswith('com.sonyericsson.sdkme_') else 'com.sonyericsson.sdkme'
        if symbolic is None or symbolic == 'org.eclipse.osgi':
            continue
        level = STARTS.get(symbolic)
        entries.append('reference:file:%s%s' % (full, '@%d:start' % level if level else ''))
    conf = os.path.join(out, 'configuration')
    os.makedirs(conf, exist_ok=True)
    with open(os.path.join(conf, 'config.ini'), 'w') as f:
        f.write('osgi.bundles=%s\n' % ',\\\n  '.join(entries))
        f.write('osgi.bundles.defaultStartLevel=4\n')
        f.write('eclipse.application=%s\n' % APPLICATION)
        f.write('eclipse.consoleLog=true\n')


if __name__ == '__main__':
    main()
