<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="step"/>
  <xsl:param name="status"/>
  <xsl:param name="userIdentity"/>
  <xsl:param name="weak-password"/>
  <xsl:param name="token"/>
  <xsl:param name="errors"/>
  <xsl:template match="/">
    <html><body><form method="post">
      <xsl:value-of select="$errors"/>
      <xsl:choose>
        <xsl:when test="$step = 'lost-password'">Login or e-mail <input name="Username"/> Population <input name="UserPopulation"/></xsl:when>
        <xsl:when test="$step = 'password'">
          New password of <xsl:value-of select="$userIdentity"/> <input type="password" name="Password"/> Again <input type="password" name="ConfirmPassword"/>
          <input type="hidden" name="token" value="{$token}"/><input type="hidden" name="weak-password" value="{$weak-password}"/>
        </xsl:when>
        <xsl:when test="$status = 'success' and $step = 'reset-password'">Mail sent.</xsl:when>
        <xsl:when test="$status = 'success'">Password of <xsl:value-of select="$userIdentity"/> changed.</xsl:when>
      </xsl:choose>
      <input type="submit"/>
    </form></body></html>
  </xsl:template>
</xsl:stylesheet>
