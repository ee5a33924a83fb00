// Aides communes des pages : pont DJ, listes, messages et retours d'appel.
document.write('<meta name="viewport" content="width=device-width"><style>html{background:#fff}body{font:16px sans-serif;margin:8px}div{margin:4px 0}img{width:20px;vertical-align:middle}a{color:#06c;text-decoration:underline}</style>');
function $(i){return document.getElementById(i)}
function L(k){return JSON.parse(DJ.liste(k))}
function E(){return JSON.parse(DJ.etat())}
function A(o,a){var r=DJ.action(o,a==null?'':typeof a=='string'?a:JSON.stringify(a));if(r&&r!='ok')djMessage(r);return r}
function ecran(p){A('ecran',p)}
// Ajoute à p un élément t de texte x, avec f au clic.
function el(p,t,x,f){var e=document.createElement(t);if(x!=null)e.textContent=x;if(f)e.onclick=f;p.appendChild(e);return e}
function vider(i){var e=$(i);e.textContent='';return e}
function ligne(p,x,f){var d=el(p,'div');el(d,'a',x===null?null:x||'(sans titre)',f);return d}
var rappels={},nr=0;
function appel(fn,a0,a1,cb){var id='r'+(++nr);rappels[id]=cb;DJ.appel(id,fn,a0||'',a1||'')}
window.djRetour=function(id,v){var f=rappels[id];delete rappels[id];if(f)f(v)};
window.djMessage=function(t){var m=$('msg');if(m)m.textContent=t;else alert(t)};
window.djRafraichir=function(){if(window.montrer)montrer()};
addEventListener('DOMContentLoaded',function(){if(window.montrer)montrer()});
