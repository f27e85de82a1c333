<%@ page contentType="text/html;charset=UTF-8" %>
<html>
<head><title>Sign in</title></head>
<body><p>Sign-in is needed.</p></body>
</html>
