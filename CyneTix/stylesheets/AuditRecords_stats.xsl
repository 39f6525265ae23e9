<?xml version="1.0" encoding="UTF-8"?>
<!--
  resultdoc_extended.xml of an audit record subset -> temp.xhtml: how many audit records were
  selected in all, per user, per location and per transaction type. The page frame, the
  parameters and the names come from ODMAttributes.xsl.
-->
<xsl:stylesheet version="2.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
    xmlns="http://www.w3.org/1999/xhtml" xmlns:c="urn:CyneTix" exclude-result-prefixes="c">
  <xsl:import href="ODMAttributes.xsl"/>

  <xsl:template match="/Results" priority="2">
    <xsl:variable name="records" select="AuditRecord[$INHERITAUDITRECORDS = 'true' or not(@ElementLevel = 'INHERITED')]"/>
    <h2>Audit Records - Simple Stats</h2>
    <xsl:apply-templates select="Selections" mode="def"/>
    <table>
      <tr><th>Audit records in all</th><td><xsl:value-of select="count($records)"/></td></tr>
    </table>
    <xsl:call-template name="counts">
      <xsl:with-param name="title" select="'User'"/>
      <xsl:with-param name="keys" select="$records/UserOID"/>
    </xsl:call-template>
    <xsl:call-template name="counts">
      <xsl:with-param name="title" select="'Location'"/>
      <xsl:with-param name="keys" select="$records/LocationOID"/>
    </xsl:call-template>
    <xsl:call-template name="counts">
      <xsl:with-param name="title" select="'TransactionType'"/>
      <xsl:with-param name="keys" select="$records/@TransactionType"/>
    </xsl:call-template>
  </xsl:template>

  <!-- one row per distinct value, with the number of records that have it -->
  <xsl:template name="counts">
    <xsl:param name="title"/>
    <xsl:param name="keys"/>
    <h3>Audit records per <xsl:value-of select="$title"/></h3>
    <table>
      <tr><th><xsl:value-of select="$title"/></th><th>Audit records</th></tr>
      <xsl:for-each-group select="$keys" group-by="normalize-space(.)">
        <tr>
          <xsl:call-template name="ref-cell">
            <xsl:with-param name="kind" select="if ($title = 'TransactionType') then () else $title"/>
            <xsl:with-param name="oid" select="current-grouping-key()"/>
          </xsl:call-template>
          <td><xsl:value-of select="count(current-group())"/></td>
        </tr>
      </xsl:for-each-group>
    </table>
  </xsl:template>
</xsl:stylesheet>
