package com.example.templates

/** Modèles de ticket HTML écrits dans le code. */
object TicketManualTemplates {
    /** Modèle HTML complet d'un ticket, avec ses variables à substituer. */
    val RICH: String = """<!-- HTML/CSS modifiable. Syntaxe PHP limitée aux variables connues : aucun PHP exécuté.
 Code unique : code = username ; en mode vc, password = username.
 Pour utilisateur/mot de passe, ajoutez : Mot de passe : <?= ${'$'}password ?>
 Variables sans contenu (ex. point de vente) restent vides : rien n'est inventé. -->
<style>
.voucher { display:inline-block; box-sizing:border-box; width:60mm; margin:1mm;
 border:1px solid #0052D4; border-radius:3mm; overflow:hidden; font:9pt Arial; color:#172033; background:#fff; break-inside:avoid }
.head { background:#0052D4; color:#fff; padding:3mm; font-weight:bold; font-size:12pt }
.body { padding:3mm; text-align:center; overflow-wrap:anywhere }
.code { font:bold 22pt monospace; margin:2mm 0 }
.details { font-size:8pt; line-height:1.5 }
.footer { border-top:1px dashed #ddd; margin-top:2mm; padding-top:2mm }
</style>
<article class="voucher">
 <header class="head"><?= ${'$'}hotspotname ?></header>
 <main class="body">
  <div>CODE WI-FI · N° <?= ${'$'}num ?></div>
  <div class="code"><?= ${'$'}code ?></div>
  <strong><?= ${'$'}price ?> <?= ${'$'}currency ?></strong>
  <div class="details">
   Profil : <?= ${'$'}profile ?><br>
   Validité : <?= ${'$'}validity ?><br>
   Durée de connexion : <?= ${'$'}duration ?><br>
   Données : <?= ${'$'}datalimit ?><br>
   <?= ${'$'}pointname ?> · <?= ${'$'}pointlocation ?><br>
   Portail : <?= ${'$'}dnsname ?>
  </div>
  <footer class="footer">Merci pour votre confiance.</footer>
 </main>
</article>"""
}
