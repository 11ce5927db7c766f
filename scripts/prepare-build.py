#!/usr/bin/env python3
"""Build step run by Maven at generate-sources (exec-maven-plugin).

Puts the androidx AARs' classes on the class paths, packs the app's assets (the agent's
stand-in and the bundled templates among them), and has Debian's aapt make R and
target/resources.ap_ from the app's and the libraries' resources.
Usage: prepare-build.py <project dir>
"""
import glob, gzip, io, os, re, shutil, subprocess, sys, tarfile, zipfile

base = sys.argv[1]
target = os.path.join(base, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def unpack_classes(aar, into):
    """Copies the AAR's classes.jar and libs/*.jar into a classes folder, once per AAR."""
    stamp = os.path.join(target, 'stamps', os.path.basename(aar) + '.' + os.path.basename(into))
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or re.fullmatch(r'libs/[^/]+\.jar', name):
                with zipfile.ZipFile(io.BytesIO(z.read(name))) as jar:
                    jar.extractall(into)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, 'w').close()


def copy_res(aar):
    """Copies the AAR's res for aapt v1 with API 29's framework; returns (package, folder) or None."""
    with zipfile.ZipFile(aar) as z:
        names = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
        if not names:
            return None
        package = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
        out = os.path.join(target, 'aar-res', os.path.basename(aar)[:-4])
        shutil.rmtree(out, ignore_errors=True)
        for name in names:
            data = z.read(name)
            if name.endswith('.xml'):
                text = data.decode('utf-8')
                text = re.sub(r'<id name=', '<item type="id" name=', text)
                text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                text = re.sub(r'\s+android:lStar="[^"]*"', '', text)
                data = text.encode('utf-8')
            path = os.path.join(out, name)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as f:
                f.write(data)
        return package, os.path.join(out, 'res')


def pack_assets():
    """src/main/assets, the agent's stand-in as agent/agent.mjs, each template as templates/ID.tgz."""
    assets = os.path.join(target, 'assets')
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(base, 'src/main/assets'), assets)
    os.makedirs(os.path.join(assets, 'agent'))
    shutil.copy(os.path.join(base, 'stubs/agent/agent.mjs'), os.path.join(assets, 'agent/agent.mjs'))
    os.makedirs(os.path.join(assets, 'templates'))
    for folder in sorted(glob.glob(os.path.join(base, 'src/main/templates/*/'))):
        name = os.path.basename(folder.rstrip('/'))
        # Fixed times and order keep the archive's bytes the same from build to build.
        with open(os.path.join(assets, 'templates', name + '.tgz'), 'wb') as raw, \
                gzip.GzipFile(fileobj=raw, mode='wb', mtime=0) as packed, tarfile.open(fileobj=packed, mode='w') as tar:
            for file in sorted(os.listdir(folder)):
                info = tar.gettarinfo(os.path.join(folder, file), file)
                info.mtime, info.uid, info.gid, info.uname, info.gname = 0, 0, 0, '', ''
                with open(os.path.join(folder, file), 'rb') as f:
                    tar.addfile(info, f)
    return assets


def main():
    packages, res = [], []
    main_aars = sorted(glob.glob(os.path.join(target, 'aars/main/*.aar')))
    names = {os.path.basename(a) for a in main_aars}
    for aar in main_aars:
        unpack_classes(aar, os.path.join(target, 'classes'))
    test_aars = [a for a in sorted(glob.glob(os.path.join(target, 'aars/test/*.aar'))) if os.path.basename(a) not in names]
    for aar in test_aars:
        unpack_classes(aar, os.path.join(target, 'test-classes'))
    for aar in main_aars + test_aars:
        found = copy_res(aar)
        if found and found[0] not in packages:
            packages.append(found[0])
            res.append(found[1])
    assets = pack_assets()
    # aapt v1 with API 29 rejects foregroundServiceType="specialUse"; Robolectric reads the real manifest.
    manifest = open(os.path.join(base, 'src/main/AndroidManifest.xml')).read()
    os.makedirs(os.path.join(target, 'aapt'), exist_ok=True)
    aapt_manifest = os.path.join(target, 'aapt/AndroidManifest.xml')
    open(aapt_manifest, 'w').write(re.sub(r'\s*android:foregroundServiceType="specialUse"', '', manifest))
    out = os.path.join(target, 'generated-sources/r')
    shutil.rmtree(out, ignore_errors=True)
    os.makedirs(out)
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
               '-M', aapt_manifest, '-S', os.path.join(base, 'src/main/res')]
    for folder in res:
        command += ['-S', folder]
    command += ['-A', assets, '-I', FRAMEWORK, '-J', out, '--extra-packages', ':'.join(packages),
                '-F', os.path.join(target, 'resources.ap_')]
    subprocess.run(command, check=True)
    # core reads ColorStateListItem_android_lStar, which the dropped attribute would have made.
    for r in glob.glob(os.path.join(out, '**/R.java'), recursive=True):
        text = open(r).read()
        found = re.search(r'public static (final )?int ColorStateListItem_lStar\s*=\s*(\d+);', text)
        if found and 'ColorStateListItem_android_lStar' not in text:
            text = text.replace(found.group(0), found.group(0) +
                                f'\n        public static {found.group(1) or ""}int ColorStateListItem_android_lStar={found.group(2)};')
            open(r, 'w').write(text)


main()
