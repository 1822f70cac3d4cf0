function (versionName, versionCode) {
  var label = document.getElementById('tv-mobile-version');
  if (!label) {
    label = document.createElement('div');
    label.id = 'tv-mobile-version';
    document.body.appendChild(label);
  }
  label.textContent = versionName + ' (' + versionCode + ')';
}
