/*
 * Supplies the full set of language codes as one fixed, comma-separated string; some entries carry
 * a hyphenated suffix.
 */
package com.cylerex.camera.translate.photo

object AllLanguageList: () -> String{
    override fun invoke(): String {
        return "en,hi,de,lo,ps,pt,lt,hr,lv,hu,hy,uk,yo,mg,ur,ig,mk,haw,ml,mn,af,mr,uz-Latn,id-ID,ms,el,mt,eo,is,it,am,my,es,zh,he-IL,et,eu,ar,vi,nb-NO,ja,ne,az-Latn,fa,zu,ro,nl,be,fi,ru,bg,bn,fr,bs-Latn,fy,ka,si,sk,sl,ga,sn,so,gd,ca,sq,sr-Latn,kk,km,kn,sv,ko,sw,gl,ta,gu,ky,cs,xh,pa-Guru,te,tg,th,cy,lb,ha,pl,da,tr"
    }
}
