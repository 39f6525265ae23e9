<?xml version="1.0" encoding="UTF-8"?>
<!-- ODM 1.3 file -> tree-view file: the same tree as for ODM 1.2 (elements are matched by local name). -->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:import href="ODM2CyneTix.xsl"/>
</xsl:stylesheet>
