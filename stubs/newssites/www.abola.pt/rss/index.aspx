<?xml version="1.0" encoding="UTF-8"?>
<rss version="2.0">
<channel>
<title>A Bola</title>
<link>http://www.abola.pt/</link>
<image><url>http://www.abola.pt/img/abola.png</url><title>A Bola</title></image>
<item>
<title>Benfica reforça o meio-campo</title>
<link>http://www.abola.pt/nnh/ver.aspx?id=1</link>
<description>Os encarnados chegaram a acordo com um médio.</description>
<pubDate>Fri, 11 Dec 2026 09:00:00 +0000</pubDate>
</item>
<item>
<title>Braga segue em frente na Taça</title>
<link>http://www.abola.pt/nnh/ver.aspx?id=2</link>
<description>Os minhotos venceram nos penáltis.</description>
<pubDate>Thu, 10 Dec 2026 19:45:00 +0000</pubDate>
</item>
</channel>
</rss>
