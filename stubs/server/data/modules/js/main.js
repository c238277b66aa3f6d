// placeholder for the game's script bundle
console.log("game script loaded");
