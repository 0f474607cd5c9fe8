/*
 * Exercises the reader and writer of the config.php format. The file is a series of PHP
 * $data['name'] = array (...) assignments. Reading gives a list of session configs and, when the
 * mikhmon entry is present, an admin user/password pair. Router passwords are stored encrypted
 * with MikhmonCipher and read decrypted through passwordPlain. Writing configs and reading them
 * back must give equal configs.
 */
package com.example.mikhmon

import com.example.crypto.MikhmonCipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigPhpCodecTest {
    @Test
    fun configPhpReadsIntoRoutersWithTheirPasswords() {
        // ${'$'} puts a literal dollar sign in the raw string; the \' inside the key checks that
        // PHP single-quote escaping is undone on read.
        val php = """
            <?php
            ${'$'}data['mikhmon'] = array ('user' => 'boss', 'pass' => 'x1');
            ${'$'}data['Chez O\'Neil'] = array ('iphost' => '10.0.0.1:8728', 'userhost' => 'api',
              'passwdhost' => '${MikhmonCipher.encrypt("s3cr'et")}', 'hotspotname' => 'CAFE');
            ${'$'}data['B'] = array ('iphost' => '192.168.88.1');
        """.trimIndent()
        val (routers, admin) = ConfigPhpCodec.parseStream(php.byteInputStream())

        // The mikhmon entry becomes the admin pair and is left out of the router list.
        assertEquals("boss" to "x1", admin)
        assertEquals(listOf("Chez O'Neil", "B"), routers.map { it.name })
        assertEquals("api", routers[0].userhost)
        assertEquals("s3cr'et", routers[0].passwordPlain)
        assertEquals("CAFE", routers[0].hotspotname)
        // Keys the file leaves out take the codec's defaults.
        assertEquals("admin", routers[1].userhost)
        assertEquals("wlan1", routers[1].iface)
    }

    @Test
    fun writtenConfigReadsBackAndSkipsTheAdminName() {
        val routers = listOf(
            ConfigPhpCodec.SessionConfig("a\\b'c", iphost = "h", passwdhost = MikhmonCipher.encrypt("pw")),
            ConfigPhpCodec.SessionConfig("MikHmon", iphost = "clash")
        )
        val (back, admin) = ConfigPhpCodec.parseConfigPhp(ConfigPhpCodec.serializeConfigPhp(routers, "u", "p"))

        // The second config, named like the admin block in another case, does not come back from
        // the round trip.
        assertEquals(listOf(routers[0]), back)
        assertEquals("u" to "p", admin)
        assertEquals("pw", back[0].passwordPlain)
    }

    @Test
    fun fileWithoutAdminBlockHasNoAdminAndBadPasswordsOpenEmpty() {
        // '%%%' cannot be decrypted, and passwordPlain then gives an empty string instead of
        // throwing.
        val (routers, admin) = ConfigPhpCodec.parseConfigPhp("\$data['r'] = array ('passwdhost' => '%%%');")
        assertNull(admin)
        assertEquals("", routers.single().passwordPlain)
    }
}
