// Injected after every store page: publishes the cart count that the page shows for the app's
// status poll (MainActivity.statusPoll), which clears `added` after reading it.
(function () {
  if (window.__fzNativeStatus) return;
  var last = null;
  function look() {
    var badge = document.querySelector('.my_cart_quantity'), text = badge ? badge.textContent.trim() : '';
    var count = /^\d+$/.test(text) ? parseInt(text, 10) : null, added = window.__fzNativeStatus ? window.__fzNativeStatus.added : false;
    window.__fzNativeStatus = {url: location.href, count: count, added: added || (count !== null && last !== null && count > last)};
    if (count !== null) last = count;
  }
  look();
  setInterval(look, 1000);
})();
