// Android build step for Maven, which has no Android SDK or Gradle here: puts the AARs' classes on
// the class paths and links their resources with Debian's aapt into the APK that Robolectric loads.
def target = new File(project.build.directory)
def unpacked = new File(target, 'aar')
def mainJars = [], testJars = [], resDirs = [], packages = []
project.artifacts.findAll { it.type == 'aar' }.sort { it.groupId + ':' + it.artifactId }.each { aar ->
    // Two AARs share the artifactId "core", so the folder names the group too.
    def dir = new File(unpacked, "${aar.groupId}-${aar.artifactId}")
    if (!dir.exists()) {
        ant.unzip(src: aar.file, dest: dir)
        // Two things this aapt can't read: <id name="x"/> in values XML and android:lStar.
        def res = new File(dir, 'res')
        if (res.exists()) res.eachFileRecurse { file ->
            if (file.name.endsWith('.xml') && file.parentFile.name.startsWith('values')) {
                file.text = file.text.replaceAll(/<id name=/, '<item type="id" name=').replaceAll(/<attr name="android:lStar"\s*\/>/, '')
            }
        }
    }
    def jars = [new File(dir, 'classes.jar')] + (new File(dir, 'libs').listFiles()?.toList() ?: [])
    jars.findAll { it.exists() }.each { (aar.scope == 'test' ? testJars : mainJars) << it.path }
    if (new File(dir, 'res').exists()) resDirs << new File(dir, 'res').path
    packages << new groovy.xml.XmlSlurper().parse(new File(dir, 'AndroidManifest.xml')).@package.text()
}
def manifest = new File(project.basedir, 'src/main/AndroidManifest.xml')
def generated = new File(target, 'generated-sources/r')
def apk = new File(target, 'resources.ap_')
generated.mkdirs()
def command = ['aapt', 'package', '-f', '-m', '-M', manifest.path, '-I', project.properties['android.framework'],
               '--auto-add-overlay', '--non-constant-id', '--extra-packages', packages.unique().join(':'),
               '-J', generated.path, '-F', apk.path]
def appRes = new File(project.basedir, 'src/main/res')
(appRes.exists() ? [appRes.path] : []).plus(resDirs).each { command += ['-S', it] }
def process = command.execute()
def output = new StringBuffer()
process.consumeProcessOutput(output, output)
if (process.waitFor() != 0) throw new IllegalStateException("aapt failed (install Debian's aapt and android-framework-res):\n$output")
project.addCompileSourceRoot(generated.path)

// Robolectric's binary resource mode finds the APK, manifest and package here.
def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = "android_resource_apk=${apk.path}\nandroid_merged_manifest=${manifest.path}\nandroid_custom_package=io.github.quatetix.authenticator\n"

project.properties['android.compileClasspath'] = (project.compileClasspathElements + mainJars).join(',')
project.properties['android.testClasspath'] = (project.testClasspathElements + mainJars + testJars).join(',')
project.properties['android.jars'] = (mainJars + testJars).join(',')
