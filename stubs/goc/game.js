var k=location.hash.slice(3),h={headers:{"X-NH-K":k}},$=function(i){return document.getElementById(i)};
fetch("/__nh/id/cfg",h).then(r=>r.json()).then(c=>{$("trang-thai").textContent=c.bat?"G4U: "+(c.username||"-"):"Sẵn sàng"});
fetch("/__nh/gv").then(r=>r.json()).then(g=>{$("gia-vien").textContent="Gia Viên: "+g.da+"/"+g.tong})
