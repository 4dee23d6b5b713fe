// Run by gmavenplus-plugin in the 'initialize' phase, after Maven resolved the (test-scope) dependencies.
//  1. installs aapt + android-framework-res with apt-get when missing
//  2. unpacks every <type>aar</type> dependency to target/aar/<g>-<a>-<v>/ and swaps the artifact's file for the
//     AAR's classes.jar with a class-path-enabled artifact handler -> it lands on compile/test class paths
//  3. runs aapt once over app res + all library res: R.java for the app and every library package, resources.ap_
//  4. writes BuildConfig.kt and Robolectric's com/android/tools/test_config.properties
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def basedir = project.basedir
def appPackage = project.properties['android.package']
def frameworkRes = new File(project.properties['android.frameworkRes'])
def aapt = new File('/usr/bin/aapt')

def fail = { String msg -> throw new org.apache.maven.plugin.MojoExecutionException(msg) }
def run = { List<String> cmd, File log ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log).start()
    if (p.waitFor() != 0) fail("command failed (${log}):\n${cmd.join(' ')}\n${log.text.readLines().take(60).join('\n')}")
}
target.mkdirs()

// 1. tools
if (!aapt.canExecute() || !frameworkRes.isFile()) {
    log.info('Installing aapt and android-framework-res with apt-get')
    run(['sh', '-c', 'apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res'], new File(target, 'apt.log'))
}

// 2. AARs -> classes.jar on the class path
def unzip = { File zip, File dir ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dir, e.name)
            if (!out.canonicalPath.startsWith(dir.canonicalPath)) fail("bad zip entry ${e.name}")
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            z.getInputStream(e).withCloseable { i -> out.withOutputStream { o -> o << i } }
        }
    }
}
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.extension = 'jar'
jarHandler.language = 'java'
def libs = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.id }.each { a ->
    def dir = new File(target, "aar/${a.groupId}-${a.artifactId}-${a.version}")
    def done = new File(dir, '.unpacked')
    if (!done.exists()) { dir.deleteDir(); unzip(a.file, dir); done.text = a.file.path }
    def classes = new File(dir, 'classes.jar')
    def extraJars = new File(dir, 'libs').listFiles()?.findAll { it.name.endsWith('.jar') }
    if (extraJars) {  // e.g. emoji2's libs/repackaged.jar: merge into one jar
        def merged = new File(dir, 'classes-merged.jar')
        if (!merged.exists()) {
            def seen = [] as Set
            new java.util.zip.ZipOutputStream(merged.newOutputStream()).withCloseable { zos ->
                ([classes] + extraJars).each { j ->
                    new ZipFile(j).withCloseable { z ->
                        z.entries().each { e ->
                            if (e.directory || e.name == 'META-INF/MANIFEST.MF' || !seen.add(e.name)) return
                            zos.putNextEntry(new java.util.zip.ZipEntry(e.name))
                            z.getInputStream(e).withCloseable { zos << it }
                            zos.closeEntry()
                        }
                    }
                }
            }
        }
        classes = merged
    }
    a.file = classes
    a.artifactHandler = jarHandler
    def manifest = new groovy.xml.XmlSlurper(false, true).parse(new File(dir, 'AndroidManifest.xml'))
    libs << [artifact: a, dir: dir, pkg: manifest.@package.text(), manifest: manifest]
}

// 3. aapt: one resource table for app + libraries (library values referring to attributes newer than
//    Android 10's framework-res are patched, resource dirs for API > 29 are skipped)
def resDirs = [new File(basedir, 'src/main/res')]
libs.each { l ->
    def res = new File(l.dir, 'res')
    if (!res.isDirectory()) return
    def out = new File(l.dir, 'res-aapt')
    out.deleteDir()
    res.eachDir { d ->
        def api = (d.name =~ /-v(\d+)$/)
        if (api.find() && (api.group(1) as int) > 29) return
        d.eachFile { f ->
            def dest = new File(out, "${d.name}/${f.name}")
            dest.parentFile.mkdirs()
            if (d.name.startsWith('values')) {
                dest.text = f.text
                    .replaceAll(/<attr name="android:lStar"\s*\/>/, '')          // API 31 attr, unknown to API 29 framework-res
                    .replaceAll(/<id (name="[^"]+")\s*\/>/, '<item type="id" $1/>')  // aapt2-only short form
            } else {
                dest.bytes = f.bytes
            }
        }
    }
    resDirs << out
}
def extraPackages = libs.findAll { new File(it.dir, 'res').isDirectory() }*.pkg.unique() - appPackage

// manifest for aapt/Robolectric: app manifest + <activity> entries of test-scope AARs (e.g. ui-test-manifest)
def manifestText = new File(basedir, 'src/main/AndroidManifest.xml').text
def testActivities = libs.findAll { it.artifact.scope == 'test' }.collectMany { l ->
    l.manifest.application.activity.collect { act ->
        def attrs = act.attributes().collect { k, v -> "${k.replace('{http://schemas.android.com/apk/res/android}', 'android:')}=\"${v}\"" }
        "        <activity ${attrs.join(' ')} />"
    }
}
def mergedManifest = new File(target, 'android/AndroidManifest.xml')
mergedManifest.parentFile.mkdirs()
mergedManifest.text = manifestText.replace('</application>', testActivities.join('\n') + '\n    </application>')

def rDir = new File(target, 'generated-sources/r')
rDir.deleteDir(); rDir.mkdirs()
def apk = new File(target, 'android/resources.ap_')
def assets = new File(basedir, 'src/main/assets')
// Android 10's framework-res does not know the foreground service type "microphone" (API 30):
// aapt gets a copy without it, Robolectric reads the full manifest
def aaptManifest = new File(target, 'android/aapt/AndroidManifest.xml')
aaptManifest.parentFile.mkdirs()
aaptManifest.text = mergedManifest.text.replace('microphone|', '')
def cmd = [aapt.path, 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', aaptManifest.path, '-I', frameworkRes.path, '-J', rDir.path, '-F', apk.path]
resDirs.findAll { it.isDirectory() }.each { cmd += ['-S', it.path] }
if (assets.isDirectory()) cmd += ['-A', assets.path]
if (extraPackages) cmd += ['--extra-packages', extraPackages.join(':')]
run(cmd, new File(target, 'android/aapt.log'))
// library code still reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar
rDir.eachFileRecurse(groovy.io.FileType.FILES) { f ->
    if (f.name == 'R.java') f.text = f.text.replaceAll(/(public static final int ColorStateListItem_lStar\s*=\s*(\d+);)/,
            '$1 public static final int ColorStateListItem_android_lStar = $2;')
}
project.addCompileSourceRoot(rDir.path)

// 4. BuildConfig + Robolectric config
def bcDir = new File(target, 'generated-sources/buildconfig')
def bc = new File(bcDir, appPackage.replace('.', '/') + '/BuildConfig.kt')
bc.parentFile.mkdirs()
bc.text = """package ${appPackage}

object BuildConfig {
    const val VERSION_NAME: String = "${project.version}"
    const val BUILD_TIME: String = "${project.properties['build.time']}"
}
"""
project.addCompileSourceRoot(bcDir.path)

def cfg = new File(project.build.testOutputDirectory, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def props = new Properties()
props['android_merged_manifest'] = mergedManifest.path
props['android_resource_apk'] = apk.path
props['android_merged_assets'] = assets.path
props['android_custom_package'] = appPackage
cfg.withWriter { props.store(it, 'generated by build/android.groovy') }
log.info("android: ${libs.size()} AARs on the class path, R for ${extraPackages.size() + 1} packages, ${apk.name} written")
