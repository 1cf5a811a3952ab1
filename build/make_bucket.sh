#!/bin/sh
# Writes the audio-mode playlists and tiny MP3s of the Firebase Storage stand-in folder
# stubs/bucket (gs://<bucket>/<path> is stubs/bucket/<path>). Needs sox with libsox-fmt-mp3.
# Run from the repository root: sh build/make_bucket.sh
set -e
A=stubs/bucket/Audio
mkdir -p $A/BGM $A/2023/10 $A/Playlists/2023/10
tone() { sox -n -r 44100 -c 1 -C 32 "$1" synth "$2" sine "$3" vol 0.2; }
tone $A/BGM/bgm01.mp3 3 220
for d in 20231001 20231002; do
    [ $d = 20231001 ] && loops=true || loops=false
    for l in C:Cantonese:440 M:Mandarin:660; do
        k=${l%%:*}; n=${l#*:}; n=${n%:*}; hz=${l##*:}
        tone $A/2023/10/${d}_$k.mp3 2 $hz
        tone $A/2023/10/${d}_${k}_Intro.mp3 1 $hz
        f=../../../2023/10/${d}_$k.mp3
        printf '#EXTM3U\n#EXTINF:1,簡介,chapter=簡介\n../../../2023/10/%s_%s_Intro.mp3\n' $d $k \
            > $A/Playlists/2023/10/${d}_${n}_Intro.m3u
        {
            printf '#EXTM3U\n#EXTINF:2,開場,chapter=開場\n'
            printf '#EXT-X-BACKGROUND-AUDIO: ../../../BGM/bgm01.mp3,loops=%s\n%s\n' $loops $f
            printf '#EXTINF:2,禱告1,chapter=禱告1\n%s\n' $f
            printf '#EXTINF:1,經文,chapter=經文,android-start-time-offset=-0.3\n'
            printf '#EXTVLCOPT:start-time=0.5\n#EXTVLCOPT:stop-time=1.5\n%s\n' $f
            for c in 思想 釋義內容 釋義應用 禱告2 筆記 行動; do
                printf '#EXTINF:2,%s,chapter=%s\n%s\n' $c $c $f
            done
        } > $A/Playlists/2023/10/${d}_$n.m3u
    done
done
