/*
 * Generates the files of a French-language captive portal for a RouterOS hotspot and packs them
 * into a ZIP. login() builds the login page from PortalSettings, escaping user text but leaving
 * $(...) macros for the router to expand, and page() wraps the after-login, status and logout
 * pages. files() gathers these pages, the css and md5 script strings and optional advert media
 * into one ordered map, and zip() writes that map to a stream. The object holds no mutable state,
 * so the calls can be made in any order.
 */
package com.example.util

import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object HotspotPortal {
    // '$' is escaped too, so user text cannot be expanded as a RouterOS hotspot macro
    fun escape(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;").replace("$", "&#36;")

    /**
     * Builds login.html. The image and video flags only choose which advert tag is emitted,
     * because files() adds the media bytes. With preview true the form is disabled and free of
     * macros, so the page renders outside the router. Otherwise the router fills in each $(...)
     * before serving it.
     */
    fun login(p: PortalSettings, image: Boolean = false, video: Boolean = false, preview: Boolean = false): String {
        // A blank name, or one longer than 100 characters, throws IllegalArgumentException before
        // any HTML is built.
        require(p.name.isNotBlank() && p.name.length <= 100)
        // matches() must cover the whole string, so "#1a2B3c" passes while "#fff", "red" or
        // "#1a2b3c;x" throw. The accent goes into the style block without escape(), so this
        // pattern is the only limit on it.
        require(Regex("#[0-9a-fA-F]{6}").matches(p.accent))
        // Video takes precedence: when both flags are true, only the video tag is emitted.
        val media = if (video) "<video controls playsinline preload=\"metadata\" src=\"advert.mp4\" aria-label=\"Publicité de votre HotSpot\"></video>" else if (image) "<img class=\"advert\" src=\"advert.jpg\" alt=\"Annonce du HotSpot\">" else ""
        // Inside the raw string, $( stays literal because ( cannot start a Kotlin template, so the
        // macros reach the router unchanged. Under CHAP, doLogin copies the visible fields into
        // the hidden sendin form and sets its password to hexMD5(chap-id + password +
        // chap-challenge). It returns false so the visible form is not also posted. Without
        // chap-id, the visible form posts the typed password directly.
        val form = if (preview) "<label>Code du ticket<input placeholder=\"Votre code Wi-Fi\" disabled></label><button type=\"button\" disabled>Aperçu de la connexion</button><p class=\"hint\">La connexion sera active après installation sur le MikroTik.</p>" else """
$(if chap-id)
<form name="sendin" action="$(link-login-only)" method="post" hidden><input name="username"><input name="password" type="password"><input name="dst" value="$(link-orig)"><input name="popup" value="false"></form>
<script src="md5.js"></script>
<script>function doLogin(){document.sendin.username.value=document.login.username.value;document.sendin.password.value=hexMD5('$(chap-id)'+document.login.password.value+'$(chap-challenge)');document.sendin.submit();return false;}</script>
$(endif)
<form name="login" action="$(link-login-only)" method="post" $(if chap-id) onsubmit="return doLogin()" $(endif)>
<input name="dst" type="hidden" value="$(link-orig)"><input name="popup" type="hidden" value="false">
<label>Identifiant du ticket<input name="username" autocomplete="username" autocapitalize="off" spellcheck="false" required></label>
<label>Mot de passe<input name="password" type="password" autocomplete="current-password" required></label>
<button type="submit">Me connecter</button></form>
$(if error)<p class="error" role="alert">$(error)</p>$(endif)
"""
        // Every user-supplied field passes through escape(). A blank location or contact falls
        // back to fixed French text. Tariffs keep only the first 20 non-blank lines, one paragraph
        // each, so an empty tariffs string gives an empty offers block.
        return """<!doctype html><html lang="fr"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${escape(p.name)} • Wi-Fi</title><link rel="stylesheet" href="portal.css"><style>:root{--accent:${p.accent}}</style></head>
<body><main><header><span class="brand-mark" aria-hidden="true">W</span><span>${escape(p.name)}</span><span class="pill">ESPACE WI-FI</span></header>
<section class="layout"><div class="story"><p class="eyebrow">${escape(p.location.ifBlank{"BIENVENUE SUR NOTRE RÉSEAU"})}</p><h1>Votre Wi-Fi.<br>Tout simplement.</h1><p class="intro">${escape(p.welcome)}</p>
$media
<div class="offers"><h2>Nos offres</h2>${p.tariffs.lines().filter{it.isNotBlank()}.take(20).joinToString("") { "<p>${escape(it)}</p>" }}</div></div>
<section class="access"><span class="eyebrow">VOTRE ACCÈS INTERNET</span><h2>Bienvenue chez vous.</h2><p class="hint">Retrouvez vos identifiants sur votre ticket. Si le code et le mot de passe sont identiques, renseignez le même code dans les deux champs.</p>
$form
<div class="support"><strong>Besoin d’aide ?</strong><p>${escape(p.contact.ifBlank{"Adressez-vous à votre point de vente."})}</p></div></section></section>
<footer>${escape(p.name)} • Service Wi-Fi local</footer></main></body></html>"""
    }
    /**
     * Title and body are inserted unescaped, so callers pass only fixed text and router macros.
     */
    private fun page(title:String,body:String)="<!doctype html><html lang=\"fr\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>$title</title><link rel=\"stylesheet\" href=\"portal.css\"></head><body><main><section class=\"access\"><h1>$title</h1>$body</section></main></body></html>"
    /**
     * Returns the entries in insertion order: the pages come first, and advert.jpg and advert.mp4
     * are appended last, each only when its bytes are given. login() gets the same null checks, so
     * the page references the media that is present. When both are present, the page shows only
     * the video.
     */
    fun files(p: PortalSettings, image: ByteArray? = null, video: ByteArray? = null): Map<String, ByteArray> {
        // 5_242_880 is 5 × 1024 × 1024 bytes and 20_971_520 is 20 × 1024 × 1024 bytes; larger
        // media throws before any file is generated.
        require(image == null || image.size <= 5_242_880)
        require(video == null || video.size <= 20_971_520)
        // In these ordinary strings, the \$( escapes keep the macros literal for the router, just
        // as the raw form does in login().
        return linkedMapOf(
            "login.html" to login(p, image != null, video != null).toByteArray(Charsets.UTF_8),
            "portal.css" to css.toByteArray(Charsets.UTF_8),
            "md5.js" to md5.toByteArray(Charsets.UTF_8),
            "alogin.html" to page("Connexion réussie","<p>Votre accès est ouvert.</p><a href=\"\$(link-orig)\">Continuer</a><p><a href=\"\$(link-status)\">Voir ma session</a></p>").toByteArray(Charsets.UTF_8),
            "status.html" to page("Ma session","<p>Utilisateur : \$(username)</p><p>Connecté depuis : \$(uptime)</p><p>Temps restant : \$(session-time-left)</p><a href=\"\$(link-logout)\">Me déconnecter</a>").toByteArray(Charsets.UTF_8),
            "logout.html" to page("À bientôt","<p>Votre session est terminée.</p><a href=\"\$(link-login)\">Me reconnecter</a>").toByteArray(Charsets.UTF_8),
            "INSTALLATION.txt" to "PORTAIL LUMEN - INSTALLATION MANUELLE\nSauvegardez votre dossier HotSpot actuel. Créez un NOUVEAU dossier hotspot-lumen dans Files.\nCopiez d'abord TOUS les fichiers de votre dossier HotSpot actuel (notamment api.json, redirect.html, rlogin.html, errors.txt) dans ce nouveau dossier.\nRemplacez ensuite seulement les fichiers fournis dans ce ZIP. Ne supprimez pas votre ancien dossier.\nDans IP > HotSpot > Server Profiles, sélectionnez le profil SERVEUR concerné et son HTML Directory / HTML Directory Override selon votre stockage.\nChoisissez le chemin réel du nouveau dossier. Ne modifiez PAS les profils utilisateurs ni leur on-login.\nConservez http-chap ou HTTPS déjà configuré. Ne forcez pas http-pap sur HTTP : il transmet les identifiants en clair.\nCHAP utilise le md5.js inclus. Les identifiants sont vérifiés par RouterOS, jamais par un serveur LUMEN.\nVérifiez la place disponible AVANT d'importer une vidéo. Une vidéo peut être trop lourde pour un petit RB951.\nTestez depuis un appareil déconnecté du HotSpot : mauvais code, code valide, accès Internet, statut et déconnexion.\nLes macros MikroTik ne fonctionnent pas si login.html est ouvert directement sur un ordinateur.\nRetour arrière : rétablissez l'ancien chemin HTML dans le profil serveur.\nLes publicités sont locales et leur lecture vidéo est volontaire. Aucun domaine publicitaire tiers n'est requis.\nCe ZIP ne configure ni IP, ni DHCP, ni NAT, ni DNS, ni certificats HTTPS.\n".toByteArray(Charsets.UTF_8)
        ).also { if(image!=null)it["advert.jpg"]=image; if(video!=null)it["advert.mp4"]=video }
    }
    // Entry names must be plain file names so nothing can escape the archive root
    fun zip(files: Map<String,ByteArray>, output: OutputStream) = ZipOutputStream(output).use { z->files.forEach{(n,b)->require(n.matches(Regex("[a-zA-Z0-9._-]+"))&&n!=".."); z.putNextEntry(ZipEntry(n)); z.write(b); z.closeEntry()}}
    /**
     * Every page links this stylesheet by name. The brand colour comes from the --accent variable
     * that login() sets, and falls back to #167c80 on pages that do not set it. Below 700px of
     * width the grid becomes a single column, and a dark palette applies when the device prefers
     * dark mode.
     */
    val css = """
@font-face{font-family:Portal;src:url(portal-font.woff) format('woff');font-display:swap}
*{box-sizing:border-box}body{margin:0;background:#f2f5f4;color:#142c34;font:16px/1.55 Portal,system-ui,sans-serif}
main{max-width:1120px;padding:38px 30px;margin:auto}header{display:flex;align-items:center;gap:12px;font-weight:700}
.brand-mark{background:var(--accent,#167c80);color:white;width:38px;height:38px;border-radius:12px;display:grid;place-items:center}
.pill{margin-left:auto;font-size:10px;letter-spacing:.12em;border:1px solid #ccd8d7;padding:7px 12px;border-radius:30px}
.layout{display:grid;grid-template-columns:1.2fr 1fr;gap:70px;margin:64px 0 40px;align-items:start}
.eyebrow{font-size:11px;letter-spacing:.16em;font-weight:700;color:#48636b}h1{font-size:clamp(38px,5vw,62px);line-height:1.06;letter-spacing:-.045em;margin:20px 0}
.intro{font-size:18px;color:#48636b;max-width:460px}.access{background:white;padding:32px;border:1px solid #dae4e2;border-radius:24px;box-shadow:0 12px 40px #193d3d09}
h2{font-size:23px;line-height:1.25;letter-spacing:-.025em;margin:10px 0}.hint{font-size:13px;color:#4e6269}
label{display:block;font-size:13px;font-weight:600;margin-top:19px}input{font:inherit;width:100%;min-height:50px;border:1px solid #bdcdcb;border-radius:10px;padding:12px;margin-top:6px;background:#fbfdfc}
input:focus{outline:3px solid #a5d6d1;border-color:#167c80}button{width:100%;min-height:52px;background:#153e42;color:white;border:0;border-radius:10px;font:700 15px Portal,system-ui;margin-top:22px;cursor:pointer}
button:focus-visible{outline:3px solid #328d85;outline-offset:3px}button:disabled{cursor:default;opacity:.65}
.support{border-top:1px solid #e0e7e5;margin-top:25px;padding-top:20px;font-size:13px}.support p{margin:3px 0}
.offers{margin-top:28px}.offers h2{font-size:15px}.offers p{border-bottom:1px solid #d4dfdc;padding:10px 0;margin:0;color:#39575e;font-size:14px}
video,.advert{width:100%;max-height:280px;object-fit:contain;border-radius:14px;margin-top:14px;background:#e3ebe8}
.error{color:#962d27;background:#fff0ed;padding:12px;border-radius:10px}.hint,.support,p,label,h2,header{overflow-wrap:anywhere}
footer{font-size:12px;color:#566e72;border-top:1px solid #d4dfdc;padding-top:20px}
@media(max-width:700px){main{padding:22px 20px}.layout{grid-template-columns:1fr;gap:26px;margin-top:28px}h1{font-size:39px}.access{padding:24px}.pill{font-size:9px;padding:5px 8px}.offers{margin-top:16px}}
@media(prefers-color-scheme:dark){body{background:#101c21;color:#e4ecec}.access{background:#1a292f;border-color:#32464a}.intro,.hint,.eyebrow,.offers p,footer{color:#b6c7cb}input{background:#111f25;color:#eff6f5;border-color:#52676b}.support,.offers p,footer{border-color:#34494c}}
"""
    /**
     * Computes an MD5 digest in the browser for the CHAP form. Each character keeps only its low 8
     * bits, so characters above code 255 are reduced to their low byte. The message is padded to a
     * multiple of 64 bytes, with its bit length appended. The four state words are printed as 32
     * lowercase hex characters, low byte first.
     */
    val md5 = """
function hexMD5(s){var b=[],i;for(i=0;i<s.length;i++)b.push(s.charCodeAt(i)&255);var bits=b.length*8;b.push(128);while(b.length%64!==56)b.push(0);for(i=0;i<8;i++)b.push(i<4?(bits>>>8*i)&255:Math.floor(bits/4294967296)>>>8*(i-4)&255);
var h=[1732584193,-271733879,-1732584194,271733878],shift=[7,12,17,22,5,9,14,20,4,11,16,23,6,10,15,21],k=[];for(i=0;i<64;i++)k[i]=Math.floor(Math.abs(Math.sin(i+1))*4294967296)|0;
for(var pos=0;pos<b.length;pos+=64){var m=[];for(i=0;i<16;i++)m[i]=b[pos+i*4]|b[pos+i*4+1]<<8|b[pos+i*4+2]<<16|b[pos+i*4+3]<<24;
var a=h[0],c=h[2],d=h[3],v=h[1];for(i=0;i<64;i++){var f,g;if(i<16){f=(v&c)|(~v&d);g=i;}else if(i<32){f=(d&v)|(~d&c);g=(5*i+1)%16;}else if(i<48){f=v^c^d;g=(3*i+5)%16;}else{f=c^(v|~d);g=7*i%16;}var n=(a+f+k[i]+m[g])|0,r=shift[Math.floor(i/16)*4+i%4],t=d;d=c;c=v;v=(v+((n<<r)|(n>>>(32-r))))|0;a=t;}h[0]=(h[0]+a)|0;h[1]=(h[1]+v)|0;h[2]=(h[2]+c)|0;h[3]=(h[3]+d)|0;}
var out='';for(i=0;i<16;i++)out+=('0'+((h[i>>2]>>>8*(i%4))&255).toString(16)).slice(-2);return out;}
"""
}
