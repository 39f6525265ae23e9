<?xml version="1.0" encoding="UTF-8"?>
<!-- ODM 1.2 file -> the study design page: the same page as for ODM 1.3 (elements are matched by local name). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="View_CRF.xsl"/>
</xsl:stylesheet>
