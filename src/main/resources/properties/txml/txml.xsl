<?xml version="1.0" encoding="UTF-8"?>
<!-- Shows a TXML file in a browser: one row per segment, source beside target; inline tags are
     shown by name, skeleton is left out. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="html" encoding="UTF-8"/>
  <xsl:template match="/txml">
    <html>
      <head>
        <title>TXML <xsl:value-of select="@locale"/> - <xsl:value-of select="@targetlocale"/></title>
        <style>td { vertical-align: top; border-bottom: 1px solid #ccc; } .tag { color: #c00; }</style>
      </head>
      <body>
        <table>
          <tr><th>#</th><th><xsl:value-of select="@locale"/></th><th><xsl:value-of select="@targetlocale"/></th></tr>
          <xsl:for-each select=".//segment">
            <tr>
              <td><xsl:value-of select="position()"/></td>
              <td><xsl:apply-templates select="source/node()"/></td>
              <td><xsl:apply-templates select="target/node()"/></td>
            </tr>
          </xsl:for-each>
        </table>
      </body>
    </html>
  </xsl:template>
  <xsl:template match="*">
    <span class="tag">&lt;<xsl:value-of select="name()"/>&gt;</span><xsl:apply-templates/>
  </xsl:template>
</xsl:stylesheet>
