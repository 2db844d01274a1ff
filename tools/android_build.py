#!/usr/bin/env python3
"""The Android steps of the Maven build, run at generate-sources (no Android SDK here).

1. Stages src/main/java into <target>/staged-src, less the files that pom.xml's
   <build.excluded> list leaves out of the build.
2. Unzips each AAR's classes (classes.jar, libs/*.jar) into <target>/classes, test-only AARs
   into <target>/test-classes, so kotlinc, javac and surefire read them.
3. Merges the app's manifest with the AARs' manifests into <target>/android/AndroidManifest.xml.
4. Runs Debian's aapt over the app's and the AARs' resources: the resource table
   (<target>/android/resources.ap_) and every library's R class. The given R classes (the app's,
   androidx.viewpager's, com.alipay.sdk's) stay: aapt's copies are checked against them, then dropped.
5. Writes com/android/tools/test_config.properties, through which Robolectric finds the app.
6. Writes <target>/stubs/hosts (stubs/hosts's names at this checkout's loopback address) and makes the backend
   stand-in's TLS key (<target>/stubs/tls.p12) for those hosts, and a trust store
   with its certificate (<target>/stubs/trust.p12) that the test and start JVMs trust.

Usage: android_build.py <basedir> <build directory>
"""
import hashlib
import os
import re
import shutil
import subprocess
import sys
import zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'
A = '{%s}' % ANDROID_NS
T = '{%s}' % TOOLS_NS
FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'cn.fenvavia.tiantiantingdu'
GIVEN_R = ['cn/fenvavia/tiantiantingdu/R.java', 'androidx/viewpager/R.java', 'com/alipay/sdk/R.java']
# android: attributes newer than Debian's framework-res, with their ids in android-all's android.R$attr.
NEWER_ATTRS = {'lStar': (0x01010647, 'float'), 'dataExtractionRules': (0x0101063e, 'reference')}

base, target = sys.argv[1], sys.argv[2]
android_dir = os.path.join(target, 'android')
os.makedirs(android_dir, exist_ok=True)
ET.register_namespace('android', ANDROID_NS)
ET.register_namespace('tools', TOOLS_NS)


def excluded_sources():
    pom = open(os.path.join(base, 'pom.xml'), encoding='utf-8').read()
    block = re.search(r'<build\.excluded>(.*?)</build\.excluded>', pom, re.S).group(1)
    return {line.strip() for line in block.splitlines() if line.strip()}


def stage_sources():
    src = os.path.join(base, 'src/main/java')
    staged = os.path.join(target, 'staged-src')
    excluded = excluded_sources()
    missing = [p for p in excluded if not os.path.isfile(os.path.join(src, p))]
    if missing:
        sys.exit('build.excluded names files that do not exist: %s' % missing)
    shutil.rmtree(staged, ignore_errors=True)
    for root, _, files in os.walk(src):
        for name in files:
            path = os.path.join(root, name)
            rel = os.path.relpath(path, src)
            if rel in excluded:
                continue
            dest = os.path.join(staged, rel)
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(path, dest)


def unzip_classes(aar, dest):
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                jar_path = os.path.join(android_dir, 'jar.tmp')
                with open(jar_path, 'wb') as f:
                    f.write(z.read(entry))
                with zipfile.ZipFile(jar_path) as jar:
                    for member in jar.namelist():
                        if member.endswith('/') or member == 'META-INF/MANIFEST.MF':
                            continue
                        jar.extract(member, dest)
                os.remove(jar_path)


def stage_aar(aar, res_root):
    """Returns (package, manifest root, res dir or None) of an AAR, its res staged for aapt."""
    name = os.path.basename(aar)[:-4]
    res_dir = os.path.join(res_root, name)
    shutil.rmtree(res_dir, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        manifest = ET.fromstring(z.read('AndroidManifest.xml'))
        has_res = False
        for entry in z.namelist():
            if not entry.startswith('res/') or entry.endswith('/'):
                continue
            data = z.read(entry)
            if '/values' in entry and entry.endswith('.xml'):
                # Android 10's aapt reads <id name="x"/> badly; <item type="id"> is the same resource.
                text = data.decode('utf-8')
                text = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                text = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', text)
                data = text.encode('utf-8')
            dest = os.path.join(res_dir, entry[len('res/'):])
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            with open(dest, 'wb') as f:
                f.write(data)
            has_res = True
    return manifest.get('package'), manifest, (res_dir if has_res else None)


def merge_manifests(app_root, libraries):
    app = app_root.find('application')
    by_name = {(e.tag, e.get(A + 'name')): e for e in app}
    permissions = {(e.tag, e.get(A + 'name')) for e in app_root if e.tag in ('uses-permission', 'permission')}
    for lib in libraries:
        for e in lib:
            key = (e.tag, e.get(A + 'name'))
            if e.tag in ('uses-permission', 'permission') and key not in permissions:
                permissions.add(key)
                app_root.insert(list(app_root).index(app), e)
        lib_app = lib.find('application')
        if lib_app is None:
            continue
        for e in lib_app:
            key = (e.tag, e.get(A + 'name'))
            own = by_name.get(key)
            if own is None:
                app.append(e)
                by_name[key] = e
                continue
            # The app's element overrides the library's: its attributes win, and its children
            # marked tools:node="remove" take out the library's children of that name.
            removed = {c.get(A + 'name') for c in own if c.get(T + 'node') == 'remove'}
            kept = {(c.tag, c.get(A + 'name')) for c in own if c.get(T + 'node') != 'remove'}
            for c in e:
                if c.get(A + 'name') not in removed and (c.tag, c.get(A + 'name')) not in kept:
                    own.append(c)
    for e in app_root.iter():
        for child in [c for c in e if c.get(T + 'node') == 'remove']:
            e.remove(child)
        for attr in [k for k in e.attrib if k.startswith(T)]:
            del e.attrib[attr]
    text = ET.tostring(app_root, encoding='unicode').replace('${applicationId}', APP_PACKAGE)
    path = os.path.join(android_dir, 'AndroidManifest.xml')
    with open(path, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n' + text)
    return path


def newer_attrs_package():
    """A small 'android' package declaring NEWER_ATTRS with their real ids, for aapt's second -I."""
    root = os.path.join(android_dir, 'newer-attrs')
    values = os.path.join(root, 'res', 'values')
    os.makedirs(values, exist_ok=True)
    with open(os.path.join(values, 'attrs.xml'), 'w') as f:
        f.write('<resources>\n' + ''.join(
            '  <attr name="%s" format="%s"/>\n  <public type="attr" name="%s" id="0x%08x"/>\n'
            % (n, fmt, n, i) for n, (i, fmt) in NEWER_ATTRS.items()) + '</resources>\n')
    with open(os.path.join(root, 'AndroidManifest.xml'), 'w') as f:
        f.write('<manifest package="android"/>\n')
    apk = os.path.join(android_dir, 'newer-attrs.apk')
    subprocess.run(['aapt', 'package', '-f', '-x', '-M', os.path.join(root, 'AndroidManifest.xml'),
                    '-S', os.path.join(root, 'res'), '-F', apk], check=True)
    return apk


def r_values(path):
    values, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.match(r'\s*public static final class (\w+)', line)
        if m:
            cls = m.group(1)
        m = re.match(r'\s*public static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+|\d+);', line)
        if m and cls != 'styleable':
            values[(cls, m.group(1))] = int(m.group(2), 0)
    return values


def stand_in_hosts():
    """<target>/stubs/hosts: stubs/hosts's names at a loopback address of this checkout's own, so that checkouts
    side by side each reach their own stand-in."""
    out = os.path.join(target, 'stubs')
    os.makedirs(out, exist_ok=True)
    digest = hashlib.sha1(os.path.abspath(base).encode()).digest()
    address = '127.%d.%d.%d' % (digest[0], digest[1], max(1, digest[2] % 255))
    names = open(os.path.join(base, 'stubs', 'hosts')).read().split()[1:]
    with open(os.path.join(out, 'hosts'), 'w') as f:
        f.write('%s %s\n' % (address, ' '.join(names)))


def stand_in_tls():
    out = os.path.join(target, 'stubs')
    keys, trust = os.path.join(out, 'tls.p12'), os.path.join(out, 'trust.p12')
    hosts_file = os.path.join(base, 'stubs', 'hosts')
    # Made again when stubs/hosts changed, so that the certificate names every host.
    if os.path.exists(trust) and os.path.getmtime(trust) >= os.path.getmtime(hosts_file):
        return
    os.makedirs(out, exist_ok=True)
    for old in (keys, trust):
        if os.path.exists(old):
            os.remove(old)
    hosts = open(hosts_file).read().split()[1:]
    common = ['-storetype', 'PKCS12', '-storepass', 'changeit']
    subprocess.run(['keytool', '-genkeypair', '-alias', 'backend', '-keyalg', 'RSA', '-keysize', '2048',
                    '-validity', '3650', '-dname', 'CN=' + hosts[0], '-keypass', 'changeit',
                    '-ext', 'SAN=' + ','.join('dns:' + h for h in hosts) + ',ip:127.0.0.1',
                    '-keystore', keys] + common, check=True, capture_output=True)
    cert = os.path.join(out, 'backend.cer')
    subprocess.run(['keytool', '-exportcert', '-alias', 'backend', '-keystore', keys, '-file', cert] + common,
                   check=True, capture_output=True)
    subprocess.run(['keytool', '-importcert', '-noprompt', '-alias', 'backend', '-file', cert, '-keystore', trust]
                   + common, check=True, capture_output=True)


def main():
    stage_sources()
    stand_in_hosts()
    stand_in_tls()
    aars = sorted(os.path.join(target, 'aars', f) for f in os.listdir(os.path.join(target, 'aars')))
    test_aars = sorted(os.path.join(target, 'aars-test', f) for f in os.listdir(os.path.join(target, 'aars-test'))
                       if not os.path.exists(os.path.join(target, 'aars', f)))
    stamp = os.path.join(android_dir, 'aars.stamp')
    listing = '\n'.join(aars + test_aars)
    fresh = not (os.path.exists(stamp) and open(stamp).read() == listing
                 and os.path.isdir(os.path.join(target, 'classes', 'androidx')))
    if fresh:
        for aar in aars:
            unzip_classes(aar, os.path.join(target, 'classes'))
        for aar in test_aars:
            unzip_classes(aar, os.path.join(target, 'test-classes'))
    res_root = os.path.join(android_dir, 'aar-res')
    packages, manifests, res_dirs = [], [], []
    for aar in aars + test_aars:
        package, manifest, res_dir = stage_aar(aar, res_root)
        manifests.append(manifest)
        if res_dir:
            res_dirs.append(res_dir)
            packages.append(package)
    app_manifest = ET.parse(os.path.join(base, 'src/main/AndroidManifest.xml')).getroot()
    merged = merge_manifests(app_manifest, manifests)

    gen = os.path.join(target, 'generated-sources', 'aapt')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    ap = os.path.join(android_dir, 'resources.ap_')
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', merged,
               '-I', FRAMEWORK_RES, '-I', newer_attrs_package(),
               '-S', os.path.join(base, 'src/main/res')]
    for d in res_dirs:
        command += ['-S', d]
    command += ['--extra-packages', ':'.join(sorted(set(packages))), '-J', gen, '-F', ap]
    # Android 10's aapt warns at length about the newer attributes' ids; only the rest is shown.
    result = subprocess.run(command, capture_output=True, text=True)
    for line in (result.stdout + result.stderr).splitlines():
        if not re.search(r'ResourceType W|Package not found for resource #010106', line):
            print(line)
    if result.returncode != 0:
        sys.exit('aapt failed')

    for given in GIVEN_R:
        generated = os.path.join(gen, given)
        if os.path.exists(generated):
            made = r_values(generated)
            # attr is not pinned (public.xml says why); names that no resource defines are not made.
            drift = [k for k, v in r_values(os.path.join(base, 'src/main/java', given)).items()
                     if k[0] != 'attr' and k in made and made[k] != v]
            if drift:
                sys.exit('aapt gave other ids than %s for %s' % (given, drift[:10]))
            os.remove(generated)

    config_dir = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
                % (merged, ap, APP_PACKAGE))
    with open(stamp, 'w') as f:
        f.write(listing)


main()
