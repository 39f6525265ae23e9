<?xml version="1.0" encoding="UTF-8"?>
<!--
  resultdoc.xml -> resultdoc_extended.xml: the results as they are, followed by an ODMDefinitions
  element with copies (in no namespace) of the definitions, users, locations and signature
  definitions in the ODM file (ODMDOC) that the results refer to by OID, and of the audit records
  that they refer to by ID.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" indent="no" encoding="UTF-8"/>

  <!-- URI of the ODM file -->
  <xsl:param name="ODMDOC"/>

  <xsl:variable name="odm" select="document(string($ODMDOC))/*"/>
  <!-- the ClinicalData audit records that the results' items name by AuditRecordID (ODM 1.3) -->
  <xsl:variable name="records" select="$odm/*[local-name()='ClinicalData']/*[local-name()='AuditRecords']/*[@ID = /*//@AuditRecordID]"/>
  <!-- every OID the results and those records name, in attributes or in elements such as UserOID -->
  <xsl:variable name="oids" select="distinct-values((/*//@*[ends-with(local-name(), 'OID')], $records//@*[ends-with(local-name(), 'OID')],
      /*//*[ends-with(local-name(), 'OID')][not(*)]))"/>
  <xsl:variable name="kinds" select="('StudyEventDef', 'FormDef', 'ItemGroupDef', 'ItemDef', 'CodeList',
      'MethodDef', 'ImputationMethod', 'ConditionDef', 'MeasurementUnit', 'User', 'Location', 'SignatureDef')"/>

  <xsl:template match="/Results">
    <xsl:variable name="mdv" select="$odm/*[local-name()='Study'][@OID = current()/@StudyOID]
        /*[local-name()='MetaDataVersion'][@OID = current()/@MetaDataVersionOID]"/>
    <xsl:copy>
      <xsl:copy-of select="@*, node()"/>
      <ODMDefinitions>
        <!-- those of the results' own MetaDataVersion first -->
        <xsl:apply-templates mode="strip" select="$mdv/*[local-name() = $kinds][@OID = $oids],
            $odm//*[local-name() = $kinds][@OID = $oids] except $mdv/*, $records"/>
      </ODMDefinitions>
    </xsl:copy>
  </xsl:template>

  <xsl:template mode="strip" match="*">
    <xsl:element name="{local-name()}">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates mode="strip"/>
    </xsl:element>
  </xsl:template>
</xsl:stylesheet>
