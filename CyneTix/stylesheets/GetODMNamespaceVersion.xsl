<?xml version="1.0" encoding="UTF-8"?>
<!-- Writes the ODM version of the file's namespace ("1.2" or "1.3"), or nothing without one. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="text"/>
  <xsl:template match="/">
    <xsl:value-of select="substring-after(namespace-uri(/*), 'http://www.cdisc.org/ns/odm/v')"/>
  </xsl:template>
</xsl:stylesheet>
