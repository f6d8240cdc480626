<?xml version="1.0" encoding="UTF-8"?>
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:param name="step"/>
  <xsl:param name="status"/>
  <xsl:param name="userIdentity"/>
  <xsl:param name="weak-password"/>
  <xsl:param name="token"/>
  <xsl:param name="errors"/>

  <xsl:template match="/">
    <html>
      <head><title>Reset password</title></head>
      <body>
        <h1>Reset password</h1>
        <xsl:if test="$errors != ''">
          <p class="errors">Errors: <xsl:value-of select="$errors"/></p>
        </xsl:if>
        <xsl:choose>
          <xsl:when test="$step = 'lost-password'">
            <form method="post" action="reset-password.html">
              <p>Login or e-mail: <input type="text" name="Username"/></p>
              <p>Population: <input type="text" name="UserPopulation"/></p>
              <p><input type="submit" value="Send the reset mail"/></p>
            </form>
          </xsl:when>
          <xsl:when test="$step = 'reset-password' and $status = 'success'">
            <p class="status">A mail with a link to choose a new password was sent.</p>
          </xsl:when>
          <xsl:when test="$step = 'password'">
            <form method="post" action="reset-password.html">
              <p>New password for <xsl:value-of select="$userIdentity"/>: <input type="password" name="Password"/></p>
              <p>Confirmation: <input type="password" name="ConfirmPassword"/></p>
              <input type="hidden" name="token" value="{$token}"/>
              <xsl:if test="$weak-password = 'true'">
                <input type="hidden" name="weak-password" value="true"/>
              </xsl:if>
              <p><input type="submit" value="Change the password"/></p>
            </form>
          </xsl:when>
          <xsl:when test="$step = 'user-update' and $status = 'success'">
            <p class="status">The password of <xsl:value-of select="$userIdentity"/> was changed.</p>
          </xsl:when>
        </xsl:choose>
      </body>
    </html>
  </xsl:template>
</xsl:stylesheet>
