<?xml version="1.0" encoding="UTF-8"?>
<!-- ODM file -> one MetaDataVersion element per MetaDataVersion, with its OID and its Study's OID as StudyOID. -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no" encoding="UTF-8"/>
  <xsl:template match="/">
    <MetaDataVersions>
      <xsl:for-each select="/*[local-name()='ODM']/*[local-name()='Study']/*[local-name()='MetaDataVersion']">
        <MetaDataVersion OID="{@OID}" StudyOID="{../@OID}"/>
      </xsl:for-each>
    </MetaDataVersions>
  </xsl:template>
</xsl:stylesheet>
