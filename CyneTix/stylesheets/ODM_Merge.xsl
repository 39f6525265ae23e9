<?xml version="1.0" encoding="UTF-8"?>
<!--
  Clinical-data ODM file + study-design ODM file (METADATAFILE) -> one ODM file: the design file's
  Study and AdminData elements first, then those of the clinical-data file, then its other content.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no" encoding="UTF-8"/>

  <!-- URI of the file with the study design -->
  <xsl:param name="METADATAFILE"/>

  <xsl:variable name="design" select="document($METADATAFILE)/*"/>

  <xsl:template match="/*">
    <xsl:copy>
      <xsl:copy-of select="@*"/>
      <xsl:copy-of select="$design/*[local-name()='Study'], *[local-name()='Study']"/>
      <xsl:copy-of select="$design/*[local-name()='AdminData'], *[local-name()='AdminData']"/>
      <xsl:copy-of select="node()[not(local-name()=('Study', 'AdminData'))]"/>
    </xsl:copy>
  </xsl:template>
</xsl:stylesheet>
