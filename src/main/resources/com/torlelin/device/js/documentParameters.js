/* Operation: the page's scale figures, ';'-separated: device pixel ratio, width, height, top
   margin, left margin, vertical and horizontal offsets, client height and client width. */
result = [window.devicePixelRatio || 1, window.innerWidth, window.innerHeight, 0, 0, 0, 0, document.documentElement.clientHeight, document.documentElement.clientWidth].join(';');
