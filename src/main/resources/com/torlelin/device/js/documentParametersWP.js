/* Operation: the page's scale figures as documentParameters.js gives them, measured on the screen
   for Windows Phone: ratio of screen to page width, width, height, margins, offsets, client height
   and client width. */
result = [(window.screen.width / window.innerWidth) || 1, window.innerWidth, window.innerHeight, 0, 0, 0, 0, document.documentElement.clientHeight, document.documentElement.clientWidth].join(';');
